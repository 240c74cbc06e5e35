package com.lanvotro.security;

import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.logging.LanvotroLogger;

import java.security.Policy;
import java.security.PrivilegedAction;

/**
 * Privileged action that installs an AgPolicy as the Policy.
 */
class SetPolicyAction implements PrivilegedAction
{

    /**
     * @param owner The policy to install.
     */
    SetPolicyAction(AgPolicy owner) {
        this.owner = owner;
    }

    public Object run() {
        /*
         * If the policy's class name lacks the expected prefix while the
         * installed security manager's class name has it, log a warning
         * and skip the setPolicy call.
         */
        if (owner != null && !owner.getClass().getName().startsWith(logMessages[1])) {
            if (System.getSecurityManager() != null
                    && System.getSecurityManager().getClass().getName().startsWith(logMessages[1])) {
                LanvotroLogger.getDiagnosticLogger(
                logMessages[0]
        ).log(
                LanvotroLevel.WARNING, 
                    logMessages[2],
                new Exception());
            return null;
            }
        }

        Policy.setPolicy(owner);
        AgPolicy.setInstalled(true);
        return null;
    }
    
    private final AgPolicy owner;
    
    private static String[] logMessages = new String[] { 
            "security",
            "com.lanvotro.",
            "Policy not replaced: a Lanvotro security manager is installed"
    };

    // Decoding of the obfuscated string constants.
    private static char[] toKeyChars(String str) {
        char[] ret = str.toCharArray();
        if (ret.length < 2) {
            ret[0] = (char)(ret[0] ^ 59);
        }

        return ret;
    }

    private static String decodeString(char[] key) {
        char[] result = key;
        
        final int NUM_ROUNDS = 5; 
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) (
                result[i] 
                ^ (
                    ( ( (i % NUM_ROUNDS) * (i % NUM_ROUNDS) == 0) ? 34
                        : ((i % NUM_ROUNDS) == 1 ? 108
                            : ((i % NUM_ROUNDS) == 2 ? 32
                                : ((i % NUM_ROUNDS) == 3 ? 58
                                    : 59
                                )
                            )
                        )
                    )
                )
            );
        }
        return new String(result).intern();
    }
}
