package com.lanvotro.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * A compact and versatile class that parses a list of command-line-style options
 * and looks up option and value pair in an hash-map.
 */
public class CmdLineArgs {

   private String[] preParsedArgs = null;

   private HashMap map = null;

   private List rest = null;

   private String usageStr = "";

   private boolean ignoreUnregisteredOption = false;
   private boolean exitOnFailure = false;

   // bounds on how many arguments may be left unmatched to any option
   private int minRestLength = 0;
   private int maxRestLength = 255;

   private static String[] lookupStrings = {" = ", ":\n",
         "Options parsed by ", "Only an option that takes a value can be converted to an absolute path", "An argument is null",
         "The argument array is null", "ALL", "A file that lists the classes, one per line",
         "-workdir", "<file>", "INFO",
         "The log level: OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST or ALL", "FINER", "-classlist",
         "FINE", "The file to write the log to", "OFF",
         "The folder to write the results to", "-diagloglevel", "<file>",
         "-outputdir", "<file>", "<level>",
         "SEVERE", "-logfile", "The project file (required)",
         "CONFIG", "<dir>", "-loglevel",
         "WARNING", "The working folder", "-project",
         "<dir>", "FINEST", "-diaglogfile",
         "There are no arguments to parse", "-version", "-help",
         "Acceptable values: ", "none", ", using the default: ",
         "Unacceptable value for option "};

   /**
    * Constructor.
    */
   public CmdLineArgs() {
      map = new HashMap();
      rest = new ArrayList();
   }

   /**
    * Constructor.
    */
   public CmdLineArgs(String[] args) {
      setPreParsedArgs(args);
      map = new HashMap();
      rest = new ArrayList();
   }

   /**
    * Allow users to set the number of arguments that are
    * NOT to be matched to a option key. This allows for unknown
    * data not to cause parsing exceptions.
    * @param min the minimum number of elements that will
    * not be treated as command options
    * @param max the maximum number of elements that will not be
    * treated as command options. This parameter is useful to ensure that
    * there are not too many args that will be ignored.
    */
   public void setRestLength(int min, int max) {
      minRestLength = min;
      maxRestLength = max;
   }

   /**
    * Allow users to set the number of arguments that are
    * NOT to be matched to a option key. This allows for unknown
    * data not to cause parsing exceptions. The minimum length will
    * be set to the same value as the maximum.
    * @param max the maximum number of elements that will not be
    * treated as command options. This parameter is useful to ensure that
    * there are not too many args that will be ignored.
    */
   public void setRestLength(int max) {
      maxRestLength = max;
      minRestLength = max;
   }

   /**
    * Set the usage string to be printed out by getUsageString() and when
    * the usage option is found.
    */
   public void setUsageString(String s) {
      usageStr = s;
   }

   /**
    * Used to indicate whether the non required arguments that has not been
    * registered should be silently ignored or cause an exception.
    */
   public void setIgnoreUnregisteredOption(boolean b) {
      ignoreUnregisteredOption = b;
   }

   /**
    * Register a new option to this map of options.
    * @exception AssertionError if option is null.
    */
   public void registerOption(CmdOption option) {
      assert (option != null);
      option.clearValues();
      map.put(option.getName(), option);
   }

   /**
    * Register an array of new options to this map of options.
    * @exception AssertionError if options is null.
    */
   public void registerOptions(CmdOption[] options) {
      assert (options != null);
      for (int n = 0; n < options.length; n++)
         if (options[n] != null) {
            options[n].clearValues();
            map.put(options[n].getName(), options[n]);
         }
   }

   /**
    * Unregister an existing option.
    */
   public void unregisterOption(String name) {
      map.remove(name);
   }

   /**
    * Once when things are set up, call this method to parse for the
    * pre-parsed options.
    * @throws CmdLineParseException for any form of parsing error.
    * @throws IllegalStateException when there is no pre-parsed arguments.
    */
   public void parse() throws CmdLineParseException {
      try {
         if (preParsedArgs == null)
            throw new IllegalStateException(lookupStrings[35]);
         _parse();
      } catch (CmdLineParseException e) {
         if (exitOnFailure) {
            informOfCmdLineParseException(e);
            System.exit(-1);
         } else {
            throw e;
         }
      }
   }

   /**
    * Print out the command line exception, as well as the usage string.
    * @param e the command line parsing exception.
    */
   public void informOfCmdLineParseException(CmdLineParseException e) {
      System.err.println(e.getMessage());
      System.err.println("\n" + getUsageString());
   }
   
   private void _parse() throws CmdLineParseException {
      CmdOption prevOption = null;
      rest = new ArrayList();
      String arg;
      for (int n = 0; n < preParsedArgs.length; n++) {
         arg = preParsedArgs[n];
         // ignore empty args
         if (arg.length() == 0)
            continue;
         if (arg.charAt(0) == '-') { // new option
            if (lookupStrings[37].equals(arg)) {
               System.err.println(getUsageString());
               System.exit(0);
            }
            if (lookupStrings[36].equals(arg)) {
               System.err.println(Version.getInstance().getFullNumber());
               System.exit(0);
            }
            // previous option has no value
            if (prevOption != null) {
               if (prevOption.hasTaggedValue())
                  throw CmdLineParseException.getInvalidValueExc(prevOption.getName(), arg, null);

               // now that there is no option attribute is true when no value followed
               prevOption.setValues(new Boolean(true));
               // Print out message if there is a valid option on message output
               String onMessage = prevOption.getOnMessage();
               if (onMessage != null) {
                  System.err.println(onMessage);
               }
            }
            if (this.ignoreUnregisteredOption == false
                  && !map.keySet().contains(arg))
               throw CmdLineParseException.getInvalidOptionExc(arg, null);
            prevOption = (CmdOption) map.get(arg);
            // unregistered arguments won't have prevOption
            if (prevOption != null)
               prevOption.setPosition(n);
         }

         else {
            if (prevOption != null) {
               if (prevOption.hasTaggedValue()) {
                  checkInteger(prevOption, arg);
                  if (prevOption.convertToAbsFilePath())
                     arg = (new File(arg)).getAbsolutePath();
                  boolean accepted = validateValue(prevOption, arg);
                  // if it has value from file flag, get stuff from file.
                  if (accepted && prevOption.isValsFromFile())
                     prevOption.setValues(getFromFile(prevOption.getName(),
                                                      arg));
                  else if (accepted)
                     prevOption.setValues(arg);
                  prevOption = null;
               } else {
                  // since there was no value follow the option this option is
                  // set true
                  prevOption.setValues(new Boolean(true));
                  // Print out message if there is a valid option on message output
                  String onMessage = prevOption.getOnMessage();
                  if (onMessage != null) {
                     System.err.println(onMessage);
                  }
                  rest.add(arg);
                  prevOption = null;
               }
            } else
               rest.add(arg); // values not following an option go to rest
         }
      }
      if (prevOption != null) {
         if (prevOption.hasTaggedValue())
            throw CmdLineParseException.getInvalidValueExc(prevOption.getName(), "", null);
         else {
            prevOption.setValues(new Boolean(true));
         }
      }
      CmdOption o;
      // check in case some required arguments are missing
      for (Iterator it = map.values().iterator(); it.hasNext();) {
         o = (CmdOption) it.next();
         if (!o.isSet() && o.isRequired())
            throw CmdLineParseException.getReqOptionNotFoundExc(o.getName(),
                                                                null);
         // if option is off then print out the off message if it is not null
         if (o.getPosition() == -1 && o.getOffMessage() != null) {
            System.err.println(o.getOffMessage());
         }
      }

      int size = rest.size();
      if (size < minRestLength || size > maxRestLength) {
         if (maxRestLength == 0)
            throw CmdLineParseException.getInvalidOptionExc(concatList(rest),
                                                            null);
         else
            throw CmdLineParseException.getInvalidNumExc(minRestLength,
                                                         maxRestLength, size,
                                                         concatList(rest));
      }
   }

   /**
    * Return a String that contains everything in a list, except each element
    * is separated by a space character.
    */
   private String concatList(List list) {
      StringBuffer out = new StringBuffer();
      for (Iterator it = list.iterator(); it.hasNext();) {
         out.append(' ').append((String) it.next());
      }
      return out.toString();
   }

   // rejects, or replaces with the default, a value outside the option's acceptable values
   private boolean validateValue(CmdOption option, String value)
         throws CmdLineParseException {
      HashSet acceptableValues = option.getAcceptableValues();
      if (acceptableValues != null && acceptableValues.size() > 0
            && !acceptableValues.contains(value)) {
         if (option.enforceFixedValues()) {
            throw CmdLineParseException
                  .getInvalidValueExc(
                                      option.getName(),
                                      value, lookupStrings[38]
                                            + new ArrayList(acceptableValues));
         } else {
            Object defaultValues = option.getDefaultValues();
            String defString = defaultValues == null?lookupStrings[39]:defaultValues.toString();
            System.err.println(lookupStrings[41] + option.getName() + lookupStrings[40]
                  + defString);
            option.setValues(defaultValues);
            return false;
         }
      }
      return true;
   }

   private void checkInteger(CmdOption prevOption, String arg)
         throws CmdLineParseException {
      if (prevOption.checkInteger()) {
         try {
            Integer.parseInt(arg);
         } catch (NumberFormatException e) {
            throw CmdLineParseException.getWrongTypeIntExc(prevOption.getName(),
                                                           prevOption.getErrMessage());
         }
      }
   }

   /**
    * Call parse with parameter args overriding the command-line preparsed args.
    * @throws IllegalArgumentException when args is null or any of its elements is null.
    */
   public void parse(String[] args) throws CmdLineParseException {
      setPreParsedArgs(args);
      parse();
   }

   /**
    * Set preparsed args
    * @param args
    * @throws IllegalArgumentException when args is null or any of its elements is null.
    */
   private void setPreParsedArgs(String[] args) {
      if (args == null)
         throw new IllegalArgumentException(lookupStrings[5]);
      for (int n = 0; n < args.length; n++)
         if (args[n] == null)
            throw new IllegalArgumentException(lookupStrings[4]);
      this.preParsedArgs = args;
   }

   /**
    * Create a basic command-prompt usage string, followed by the help text
    * of each registered option sorted by option name.
    */
   public String getUsageString() {
      StringBuffer buf = new StringBuffer(usageStr);
      buf.append('\n');
      CmdOption opt = null;
      TreeSet set = new TreeSet(map.keySet());
      for (Iterator it = set.iterator(); it.hasNext();) {
         opt = (CmdOption) map.get(it.next());
         String helpText = opt.gethelpText();
         if (helpText != null && !"".equals(helpText)) {
            buf.append('\n').append(helpText);
         }
      }
      buf.append('\n');
      return buf.toString();
   }

   /**
    * In the case of valued option, if a file name follows the option instead
    * of a value, get value parsed off from the file.
    * @param optFileName the file name that follows the values option.
    * @throws CmdLineParseException when the file cannot be read.
    */
   private List getFromFile(String optionName, String optFileName)
         throws CmdLineParseException {
      try {
         BufferedReader reader = new BufferedReader(
               new InputStreamReader(new FileInputStream(optFileName)));
         String s = null;
         ArrayList vals = new ArrayList();
         while ((s = reader.readLine()) != null) {
            int index = s.indexOf('#');
            if (index >= 0) {
               s = s.substring(0, index).trim();
               if (s.length() > 0) {
                  vals.add(s);
               }
            } else {
               vals.add(s);
            }
         }
         return vals;
      } catch (IOException e) {
         throw CmdLineParseException.getFileRelatedExc(optionName,
                                                       optFileName, e);
      }
   }

   /**
    * Gets the position of the passed name in the consolidated arg list.
    * @param name the name of the switch
    * @return int  the position of the option, or -1 if no such option is registered
    */
   public int getPosition(String name) {
      CmdOption o = (CmdOption) map.get(name);
      if (o != null)
         return o.getPosition();
      else
         return -1;
   }

   /**
    * Gets the command option object by looking up the switch name.
    */
   public CmdOption getCmdOption(String name) {
      return (CmdOption) map.get(name);
   }

   /**
    * Returns the value associated with this option. If this option does not
    * have a value associated with it (or the CmdOption object for it is not
    * found) then null is returned.
    * @param name the name of the switch
    * @return the value that is associated with that switch. If not found returns null.
    */
   public String get(String name) {
      CmdOption o = (CmdOption) map.get(name);
      if (o != null)
         return o.getValue();
      return null;
   }

   /**
    * Returns a list of objects associated with this option. If this option
    * does not have a value associated with it (or the CmdOption object for it
    * is not found) then null is returned.
    * @return a list of objects if this option has
    * multi-element values. If no value is associated with it a null list will be returned.
    */
   public List getList(String name) {
      CmdOption o = (CmdOption) map.get(name);
      if (o != null)
         return o.getValues();
      return null;
   }

   /**
    * Returns the rest of the arguments that haven't been
    * matched to any defined options.
    * @return the list of arguments that were not consumed by any option
    */
   public List getRest() {
      return rest;
   }

   /**
    * Return true if the specified option is set, false otherwise
    */
   public boolean isSet(String name) {
      CmdOption opt = (CmdOption) map.get(name);
      if (opt != null)
         return opt.isSet();
      return false;
   }

   /**
    * Return true if the specified option is enabled/set to be on, false otherwise
    */
   public boolean isEnabled(String name) {
      CmdOption opt = (CmdOption) map.get(name);
      if (opt != null)
         return opt.isEnabled();
      return false;
   }

   /**
    * Clear the values in every registered CmdOptions and rest.
    */
   public void clearValues() {
      rest.clear();
      for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
         ((CmdOption) iterator.next()).clearValues();
      }
   }
   
   public static CmdLineArgs getStandardBasicCmdLineArgs(String[] args) {
      CmdLineArgs returnValue = new CmdLineArgs(args);

      CmdOption projectOption = new CmdOption(lookupStrings[31], 11);
      CmdOption outputDirOption = new CmdOption(lookupStrings[20], 9);
      CmdOption logFileOption = new CmdOption(lookupStrings[24], 9);
      CmdOption workDirOption = new CmdOption(lookupStrings[8], 9);
      CmdOption classListOption = new CmdOption(lookupStrings[13], 5);
      CmdOption logLevelOption = new CmdOption(lookupStrings[28], 33);
      CmdOption diagLogFileOption = new CmdOption(lookupStrings[34], 9);
      CmdOption diagLogLevelOption = new CmdOption(lookupStrings[18], 33);

      projectOption.setHelpText(lookupStrings[9], lookupStrings[25]);
      outputDirOption.setHelpText(lookupStrings[27], lookupStrings[17]);
      workDirOption.setHelpText(lookupStrings[32], lookupStrings[30]);
      logFileOption.setHelpText(lookupStrings[21], lookupStrings[15]);
      classListOption.setHelpText(lookupStrings[19], lookupStrings[7]);
      logLevelOption.setHelpText(lookupStrings[22], lookupStrings[11]);
      String[] allowedValues = new String[] {lookupStrings[16], lookupStrings[23],
            lookupStrings[29], lookupStrings[10], lookupStrings[26], lookupStrings[14], lookupStrings[12],
            lookupStrings[33], lookupStrings[6]};
      logLevelOption.setAcceptableValues(allowedValues);
      
      diagLogLevelOption.setAcceptableValues(allowedValues);

      returnValue.registerOptions(new CmdOption[] { projectOption, outputDirOption, logFileOption, workDirOption,
            classListOption, logLevelOption, diagLogFileOption, diagLogLevelOption });
      
      return returnValue;
   }

   /**
    * Take in an given array of args and convert all the options value with tagged value to absolute file path.
    * Options that are not registered are created for the given names.
    * @param args
    * @param optionNames
    * @throws CmdLineParseException if the arguments cannot be parsed.
    */
   public String[] convertArgsToAbsFilePath(String[] args,
         String[] optionNames) throws CmdLineParseException {
      CmdOption[] options = new CmdOption[optionNames.length];
      for (int i = 0; i < optionNames.length; ++i) {
         options[i] = (CmdOption) map.get(optionNames[i]);
         if (options[i] == null) {
            options[i] = new CmdOption(optionNames[i], CmdOption.HAS_TAGGED_VALUE);
         }
      }
      return convertArgsToAbsFilePath(args, options);
   }

   /**
    * @param args
    * @param options
    * @throws CmdLineParseException if the arguments cannot be parsed.
    */
   public String[] convertArgsToAbsFilePath(String[] args, CmdOption[] options)
         throws CmdLineParseException {
      String[] returnValue = new String[args.length];
      System.arraycopy(args, 0, returnValue, 0, returnValue.length);
      
      // property flags added to every converted option
      int properties = CmdOption.CONVERT_TO_ABS_FILEPATH;
      boolean oldIgnoreUnregisteredOption = ignoreUnregisteredOption;
      ignoreUnregisteredOption = true;
      for (int i = 0; i < options.length; ++i) {
         if (options[i].hasTaggedValue()) {
            registerOption(options[i]);
            options[i].addProperties(properties);
         } else {
            throw new IllegalArgumentException(lookupStrings[3]);
         }
      }
      parse(returnValue);
      List unregisteredOptionList = new ArrayList();
      for (int i = 0; i < options.length; ++i) {
         int position = options[i].getPosition();
         if (position >= 0) {
            if (options[i].isValsFromFile()) {
               returnValue[position + 1] = new File(returnValue[position + 1]).getAbsolutePath();
            } else {
               returnValue[position + 1] = options[i].getValue();
            }
         } else if (options[i].isSet()) {
            unregisteredOptionList.add(options[i].getName());
            unregisteredOptionList.add(options[i].getValue());
         }
      }
      int listSize = unregisteredOptionList.size();
      if (listSize > 0) {
         String[] newReturnValue = new String[args.length + listSize];
         System.arraycopy(returnValue, 0, newReturnValue, 0, args.length);
         System.arraycopy(unregisteredOptionList.toArray(),0,
               newReturnValue, args.length, listSize);
         returnValue = newReturnValue;
      }
      ignoreUnregisteredOption = oldIgnoreUnregisteredOption;
      return returnValue;
   }

   /**
    * Set the exitOnFailure flag
    */
   public void setExitOnFailure(boolean flag) {
      exitOnFailure = flag;
   }
   
   /**
    * Returns a readable string about all the options parsed in.
    */
   public String getParsed() {
      StringBuffer returnValue = new StringBuffer(lookupStrings[2]
            ).append(this).append(lookupStrings[1]);
      CmdOption opt = null;
      for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
         opt = (CmdOption) map.get(iterator.next());
         if (opt.isSet()) {
            returnValue.append(opt.getName()).append(lookupStrings[0])
                  .append(opt.getValue()).append('\n');
         }
      }
      return returnValue.toString();
   }
   
   private static char[] stringToChars(String string) {
      char[] cs = string.toCharArray();
      if (cs.length < 2) cs[0] ^= 's';
      return cs;
   }
   
   // XOR-decodes the characters in place with a five-key cycle
   private static String decodeChars(final char[] chars) {
      for (int i = 0, n = chars.length; i < n; i++) {
         chars[i] ^= (i % 5 == 1) ? 0x12 : (i % 5 == 2) ? 0x28 : (i % 5 == 3) ? 0x23 : (i % 5 == 0) ? 0x50 : 0x73;
      }
      return new String(chars).intern();
   }
   
}
