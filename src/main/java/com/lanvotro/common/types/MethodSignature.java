package com.lanvotro.common.types;

import com.lanvotro.InternalException;
import com.lanvotro.common.util.Assertions;
import com.lanvotro.common.util.StringUtility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.objectweb.asm.Type;

/**
 * Represents a method. Stores the class, name, parameter types, and
 * return type in strongly-typed objects. Can be constructed from strings.
 */
public class MethodSignature {
  public static final Comparator COMPARE_BY_SHORT_FORM = new Comparator(){
    public int compare(Object lhs, Object rhs) {
      MethodSignature lhsSignature = (MethodSignature) lhs;
      MethodSignature rhsSignature = (MethodSignature) rhs;
      return lhsSignature.getShortForm().compareTo(rhsSignature.getShortForm());
    }
  };

  public static final Comparator COMPARE_BY_LONG_FORM = new Comparator(){
    public int compare(Object lhs, Object rhs) {
      MethodSignature lhsSignature = (MethodSignature) lhs;
      MethodSignature rhsSignature = (MethodSignature) rhs;
      return lhsSignature.getLongForm().compareTo(rhsSignature.getLongForm());
    }
  };

  private final ClassName className;
  private final String name;
  private final ClassName[] paramTypes;
  private final String[] paramNames;
  private ClassName returnType;

  private final String longForm;
  private final String shortForm;
  private final String compareForm;

  private static String[] messages = {
          "arg",
          "The parameter types must not be null",
          "The class name must not be null",
          "A parameter type must not be null",
          "The method name must not be null",
          "<init>",
          "The parameter names must not be null",
          "A parameter name must not be null",
          "The numbers of parameter types and names differ",
          ", ",
          "No class name in method signature: ",
          "Not a method signature: ",
          "Return type given twice: ",
          "The class name must not be null",
          "test",
          "The signatures have different numbers of parameters",
  };

  protected MethodSignature(MethodSignature other) {
    this.className = other.className;
    this.name = other.name;
    this.returnType = other.returnType;
    this.paramTypes = other.paramTypes;
    this.paramNames = other.paramNames;
    this.shortForm = other.shortForm;
    this.longForm = other.longForm;
    this.compareForm = other.compareForm;
  }

  /**
   * Given the long form of a method signature, splits the string into
   * its component parts.
   *
   * @param signature   the long form of a signature. must be a method
   *     or function signature for it to parse properly.
   * @throws IllegalArgumentException
   *    if the string does not represent a method or function,
   *    or if the string is otherwise malformed in some way
   */
  public MethodSignature(String signature) {
    int firstSpace = signature.indexOf(' ');
    int firstParen = signature.indexOf('(');
    if (firstParen < 0 || !signature.endsWith(")")) {
      throw new IllegalArgumentException(
              messages[11]
              + signature);
    }
    String[] paramStrings = splitParams(
            signature.substring(firstParen + 1, signature.length() - 1));
    paramTypes = new ClassName[paramStrings.length];
    paramNames = new String[paramStrings.length];
    storeParams(paramStrings);

    String remainder;
    int firstDot = signature.lastIndexOf('.', firstParen);
    if (firstSpace >= 0 && firstSpace < firstDot) {
      returnType = ClassName.get(signature.substring(0, firstSpace));
      className = ClassName.get(signature.substring(firstSpace + 1, firstDot));
      remainder = signature.substring(firstSpace + 1);
      firstParen -= firstSpace + 1;
      firstDot = remainder.lastIndexOf('.', firstParen);
    } else if (firstDot >= 0) {
      returnType = null;
      className = ClassName.get(signature.substring(0, firstDot));
      remainder = signature;
    } else {
      throw new IllegalArgumentException(
              messages[10]
              + signature);
    }

    int afterDotIndex = firstDot + 1;
    StringBuffer longBuffer = new StringBuffer();
    StringBuffer compareBuffer = new StringBuffer();
    buildLongAndCompareForms(remainder, firstParen, longBuffer,
            compareBuffer);
    longForm = longBuffer.toString();
    shortForm = longForm.substring(afterDotIndex);
    compareForm = compareBuffer.toString();
    name = shortForm.substring(0, shortForm.indexOf('('));
  }

  /**
   * Given a short form signature and a class, constructs a full signature.
   *
   * @param className   the class that the method belongs to. must not
   *     be null.
   * @param signature   the short form of the method signature. Must be
   *     a method (not function) signature or the parsing done by
   *     this constructor will fail.
   * @param returnType
   *    the return type of the method. May be null,
   *     in which case the return type will be parsed out of the
   *     signature string.
   * @throws IllegalArgumentException
   *    if the string does not represent a method,
   *    or if the string is otherwise malformed in some way
   */
  public MethodSignature(
          ClassName className, String signature, ClassName returnType) {
    int firstParen = signature.indexOf('(');
    if (className == null) {
      throw new IllegalArgumentException(
              messages[13]);
    }
    if (firstParen < 0 || !signature.endsWith(")")) {
      throw new IllegalArgumentException(
              messages[11]
              + signature);
    }
    String[] paramStrings = splitParams(
            signature.substring(firstParen + 1, signature.length() - 1));
    paramTypes = new ClassName[paramStrings.length];
    paramNames = new String[paramStrings.length];
    storeParams(paramStrings);

    String remainder;
    int firstSpace = signature.lastIndexOf(' ', firstParen);
    if (firstSpace >= 0 && returnType == null) {
      returnType = ClassName.get(signature.substring(0, firstSpace));
      remainder = signature.substring(firstSpace + 1);
      firstParen = remainder.indexOf('(');
    } else if (firstSpace >= 0) {
      throw new IllegalArgumentException(
              messages[12]
              + returnType + ' ' + signature);
    } else {
      remainder = signature;
    }

    this.className = className;
    this.returnType = returnType;

    StringBuffer longBuffer = new StringBuffer();
    StringBuffer compareBuffer = new StringBuffer();
    buildLongAndCompareForms(className, remainder, firstParen, longBuffer,
            compareBuffer);
    longForm = longBuffer.toString();
    shortForm = longForm.substring(className.getName().length()+1);
    compareForm = compareBuffer.toString();
    name = shortForm.substring(0, shortForm.indexOf('('));
  }

  /**
   * Given a short form signature and a class, constructs a full signature.
   *
   * @param className   the class that the method belongs to. must not
   *     be null.
   * @param signature   the short form of the method signature. Must be
   *     a method (not function) signature or the parsing done by
   *     this constructor will fail.
   * @throws IllegalArgumentException
   *    if the string does not represent a method,
   *    or if the string is otherwise malformed in some way
   */
  public MethodSignature(ClassName className, String signature) {
    this(className, signature, (ClassName) null);
  }

  /**
   * Creates a MethodSignature with a signature that is compatible with {@param methodUnderTestSignature}.
   * If the {@param signature} and {@param methodUnderTestSignature} are equivalent, the resulting MethodSignature
   * is equivalent to the resulting MethodSignature using only {@param signature}.
   * If the {@param signature} and {@param methodUnderTestSignature} are equivalent but using different types,
   * the resulting MethodSignature will use the types in {@param methodUnderTestSignature}.
   *
   * @param className                 the class that the method belongs to. must not be null.
   * @param signature                 the short form of the method signature.
   * @param methodUnderTestSignature  the short form of the method signature of an equivalent method
   * @throws IllegalArgumentException if the string does not represent a method,
   *                                  or if the string is otherwise malformed in some way
   */
  public MethodSignature(ClassName className, String signature, String methodUnderTestSignature) {
    this(className, signature);
    if (signature.equals(methodUnderTestSignature)) return;

    MethodSignature metSignature = new MethodSignature(className, methodUnderTestSignature);
    if (metSignature.getParamTypes().length != this.getParamTypes().length) {
      throw new InternalException(messages[15]);
    }
    for (int i = 0; i < this.paramTypes.length; i++) {
      String declaredType = this.paramTypes[i].getName();
      String instrumentedType = metSignature.getParamTypes()[i].getFullTypeName();
      if (!declaredType.equals(instrumentedType)) {
        this.paramTypes[i] = new ClassName5(declaredType, instrumentedType);
      }
    }

    if (this.returnType == null || metSignature.getReturnType() == null) return; //no return type to reconcile

    String declaredType = this.returnType.getName();
    String instrumentedType = metSignature.getReturnType().getFullTypeName();
    if (!declaredType.equals(instrumentedType)) {
      this.returnType = new ClassName5(declaredType, instrumentedType);
    }
  }

  /**
   * Constructs a MethodSignature from a class, method name,
   * parameter types and return type. Parameter names will
   * default to an enumeration scheme.
   *
   * @param className   the class that the method belongs to.
   *     must not be null.
   * @param name        the method name.
   *     must not be null.
   * @param paramTypes  the parameter types.
   *     must not be null.
   * @param returnType  the return type. may be null.
   */
  public MethodSignature(ClassName className, String name,
          ClassName[] paramTypes, ClassName returnType) {
    Assertions.assertNotNull(messages[2], className);
    Assertions.assertNotNull(messages[4], name);
    Assertions.assertNotNull(messages[1], paramTypes);

    this.className = className;
    this.name = name;
    this.paramTypes = paramTypes;
    this.returnType = returnType;
    StringBuffer longBuffer = new StringBuffer();
    StringBuffer compareBuffer = new StringBuffer();
    longBuffer.append(className.getName()).append('.').append(name).append('(');
    compareBuffer.append(className.getName()).append('.').append(name).append('(');
    paramNames = new String[paramTypes.length];
    for (int i = 0; i < paramTypes.length; i++) {
      paramNames[i] = messages[0] + (i + 1);
      Assertions.assertNotNull(messages[3],
              paramTypes[i]);
      if (i > 0) {
        longBuffer.append(',').append(' ');
        compareBuffer.append(',');
      }
      longBuffer.append(paramTypes[i]).append(' ').append(paramNames[i]);
      compareBuffer.append(paramTypes[i]);
    }
    longBuffer.append(')');
    compareBuffer.append(')');
    longForm = longBuffer.toString();
    shortForm = longForm.substring(className.getName().length()+1);
    compareForm = compareBuffer.toString();
  }

  /**
   * Constructs a MethodSignature from a class, method name,
   * parameter types, parameter names, and return type.
   *
   * @param className   the class that the method belongs to.
   *     must not be null.
   * @param name        the method name.
   *     must not be null.
   * @param paramTypes  the parameter types.
   *     must not be null.
   * @param paramNames  the parameter names.
   *     must not be null.
   * @param returnType  the return type. may be null.
   */
  public MethodSignature(ClassName className, String name,
          ClassName[] paramTypes, String[] paramNames,
          ClassName returnType) {
    Assertions.assertNotNull(messages[2], className);
    Assertions.assertNotNull(messages[4], name);
    Assertions.assertNotNull(messages[1], paramTypes);
    Assertions.assertNotNull(messages[6], paramNames);
    Assertions.assertEquals(messages[8], paramTypes.length,
            paramNames.length);

    this.className = className;
    this.name = name;
    this.paramTypes = paramTypes;
    this.paramNames = paramNames;
    this.returnType = returnType;
    StringBuffer longBuffer = new StringBuffer();
    StringBuffer compareBuffer = new StringBuffer();
    longBuffer.append(className.getName()).append('.').append(name).append('(');
    compareBuffer.append(className.getName()).append('.').append(name).append('(');
    for (int i = 0; i < paramNames.length; i++) {
      Assertions.assertNotNull(messages[7],
              paramNames[i]);
      Assertions.assertNotNull(messages[3],
              paramTypes[i]);
      if (i > 0) {
        longBuffer.append(',').append(' ');
        compareBuffer.append(',');
      }
      longBuffer.append(paramTypes[i]).append(' ').append(paramNames[i]);
      compareBuffer.append(paramTypes[i]);
    }
    longBuffer.append(')');
    compareBuffer.append(')');
    longForm = longBuffer.toString();
    shortForm = longForm.substring(className.getName().length()+1);
    compareForm = compareBuffer.toString();
  }

  private void buildLongAndCompareForms(ClassName className,
          String signature, int firstParen, StringBuffer longBuffer,
          StringBuffer compareBuffer) {
    longBuffer.append(className.getName()).append('.');
    compareBuffer.append(className.getName()).append('.');
    buildLongAndCompareForms(signature, firstParen, longBuffer,
            compareBuffer);
  }

  private void buildLongAndCompareForms(
          String signature, int firstParen, StringBuffer longBuffer,
          StringBuffer compareBuffer) {
    longBuffer.append(signature.substring(0, firstParen)).append('(');
    compareBuffer.append(signature.substring(0, firstParen)).append('(');
    for (int i = 0; i < paramNames.length; i++) {
      if (i > 0) {
        longBuffer.append(',').append(' ');
        compareBuffer.append(',');
      }
      longBuffer.append(paramTypes[i]).append(' ').append(paramNames[i]);
      compareBuffer.append(paramTypes[i]);
    }
    longBuffer.append(')');
    compareBuffer.append(')');
  }

  private String[] splitParams(String allParams) {
    String params = allParams.trim();
    ArrayList returnList = new ArrayList();
    int depth = 0;
    int start = 0;
    int end = params.length();
    for (int i = 0; i < end; i++) {
      char ch = params.charAt(i);
      switch (ch) {
        case ',':
          if (depth == 0) {
            returnList.add(params.substring(start, i).trim());
            start = i + 1;
          }
          break;
        case '<':
          depth++;
          break;
        case '>':
          depth--;
          break;
        default:
          break;
      }
    }
    if (params.length() > 0) {
      returnList.add(params.substring(start).trim());
    }
    String[] stringParams = new String[returnList.size()];
    returnList.toArray(stringParams);
    return stringParams;
  }

  private void storeParams(String[] paramStrings) {
    for (int i = 0; i < paramStrings.length; i++) {
      String param = paramStrings[i].trim();
      int lastSpace = param.lastIndexOf(' ');
      if (lastSpace < 0) {
        paramTypes[i] = ClassName.get(param.intern());
        paramNames[i] = messages[0] + (i + 1);
      } else {
        paramTypes[i] = ClassName.get(param.substring(0, lastSpace).
                intern());
        paramNames[i] = param.substring(lastSpace + 1);
      }
    }
  }

  /**
   * Constructs a method signature from a full method key, as returned
   * by getFullKey(). The key contains a class name, method name,
   * parameter types and return type, but no parameter names.
   *
   * @param key   the key to decompose
   * @return the method signature constructed from the key
   */
  public static MethodSignature fromFullKey(String key) {
    int firstDot = key.indexOf('.');
    int firstParen = key.indexOf('(');
    if (firstDot < 0 || firstParen < 0 || firstDot > firstParen) {
      throw new IllegalArgumentException(key);
    }

    ClassName clazz = ClassName.get(
            key.substring(0, firstDot).replace('/', '.'));
    String methodName;
    if (key.charAt(firstParen - 1) == '.') {
      methodName = key.substring(firstDot + 1, firstParen - 1);
    } else {
      methodName = key.substring(firstDot + 1, firstParen);
    }
    if (methodName.indexOf('.') >= 0) {
      throw new IllegalArgumentException(key);
    }
    String shortKey = key.substring(firstParen);

    return new MethodSignature(clazz, methodName, getParamTypes(shortKey),
            getReturnType(shortKey));
  }

  /**
   * Given a name and a bytecode key, constructs a method signature
   * that contains a class, method name, parameter types,
   * and return type.
   *
   * @param className           the method's class.
   * @param methodName          the name of the method
   * @param bytecodeSignature   the method's descriptor
   *    (e.g., (Ljava/lang/Integer;Ljava/lang/String;)Ljava/lang/Float;).
   * @return the method signature
   */
  public static MethodSignature fromRawForm(
          String className, String methodName, String bytecodeSignature) {
    return new MethodSignature(
            ClassName.get(className), methodName,
            getParamTypes(bytecodeSignature),
            getReturnType(bytecodeSignature));
  }

  /**
   * Extracts the formal types from a bytecode signature string.
   *
   * @param bytecodeSignature   the bytecode method signature,
   *    such as <code>(Ljava/lang/String;)Ljava/lang/Integer;</code>.
   * @return the formal types
   */
  public static ClassName[] getParamTypes(String bytecodeSignature) {
    int firstParen = bytecodeSignature.indexOf('(');
    int lastParen = bytecodeSignature.indexOf(')');
    if (firstParen != 0 || lastParen < 0) {
      throw new IllegalArgumentException(bytecodeSignature);
    }
    String prunedSignature = bytecodeSignature.substring(
            firstParen + 1, lastParen);

    char[] ch = prunedSignature.toCharArray();
    List processedParams = new ArrayList();
    for (int i = 0; i < ch.length; i++) {
      StringBuffer classBuffer = new StringBuffer(128);
      while (ch[i] == '[') {
        classBuffer.append('[');
        i++;
      }
      classBuffer.append(ch[i]);

      if (ch[i] == 'L' || ch[i] == 'Q' || ch[i] == 'T') {
        int depth = 0;
        for (i++; !(ch[i] == ';' && depth <= 0); i++) {
          if (ch[i] == '<') {
            depth++;
          }
          classBuffer.append(ch[i]);
          if (ch[i] == '>') {
            depth--;
          }
        }
        classBuffer.append(';');
      }

      processedParams.add(ClassName.fromInternal(classBuffer.toString()));
    }

    return (ClassName[]) processedParams.toArray(
            new ClassName[processedParams.size()]);
  }

  /**
   * Extracts the return type from a bytecode signature string.
   *
   * @param bytecodeSignature   the bytecode method signature,
   *    such as <code>(Ljava/lang/String;)Ljava/lang/Integer;</code>.
   * @return the return type
   */
  private static ClassName getReturnType(String bytecodeSignature) {
    int lastParen = bytecodeSignature.indexOf(')');
    return ClassName.fromInternal(bytecodeSignature.substring(lastParen+1));
  }

  public String toString() {
    return getLongReturnForm();
  }

  public String getLongForm() {
    return longForm;
  }

  /**
   * Returns a descriptive string that includes the class name and
   * parameter types, but not parameter names.
   *
   * @return the full method signature without parameter names
   */
  public String getLongFormNoNames() {
    return compareForm;
  }

  /**
   * Returns a descriptive string that includes the return type. This is
   * equivalent to calling getLongForm() and prepending the return type,
   * but this function can handle missing return types (e.g. for
   * constructors).
   */
  public String getLongReturnForm() {
    return returnType == null || this.isConstructor()
            ? longForm
            : returnType.getName() + ' ' + longForm;
  }

  /**
   * Returns the bytecode name/description for this method,
   * in the form "(INPUT EXACTLY AS IT APPEARS ON THE OPERAND STACK)RETURN".
   * For example: "(Ljava/lang/Foo;)V".
   * @return String
   */
  public String getBytecodeForm() {
    StringBuffer descriptionBuffer = new StringBuffer();
    descriptionBuffer.append('(');
    for (int i = 0; i < paramTypes.length; ++i) {
      descriptionBuffer.append(paramTypes[i].getBytecodeName());
    }
    descriptionBuffer.append(')');
    descriptionBuffer.append(returnType == null || this.isConstructor()
            ? "V" : returnType.getBytecodeName());
    return descriptionBuffer.toString();
  }

  /**
   * Returns the key of this method: the combination of method name and
   * bytecode descriptor.
   */
  public String getKey() {
    return StringUtility.cat(name, '.', getBytecodeForm());
  }

  /**
   * Returns the full key including declaring class.
   */
  public String getFullKey() {
    return StringUtility.cat(className.getName().replace('.', '/'),
                             '.', getKey());
  }    

  /**
   * Returns a descriptive string without the class name that includes
   * parameter types and names.
   *
   * @return the short method signature
   */
  public String getShortForm() {
    return shortForm;
  }

  /**
   * Returns a descriptive string without the class name that includes
   * parameter types, but not names.
   *
   * @return the short method signature without parameter names
   */
  public String getShortFormNoNames() {
    return compareForm.substring(className.getName().length()+1);
  }

  /**
   * Returns a descriptive string that includes the return type. This is
   * equivalent to calling getShortForm() and prepending the return type,
   * but this function can handle missing return types (e.g. for
   * constructors).
   */
  public String getShortReturnForm() {
    return returnType == null || this.isConstructor()
            ? shortForm
            : returnType.getName() + ' ' + shortForm;
  }

  /**
   * Returns a form of the signature that elides the class but keeps
   * parameter names, e.g.:
   * <p>main(String[] args)</p>
   */
  public String getDisplayForm() {
    return getDisplayForm(true);
  }

  public String getDisplayForm(boolean includeParamNames) {
    StringBuffer displayForm = new StringBuffer();
    displayForm.append(name).append('(');
    for (int i = 0; i < paramTypes.length; i++) {
      if (i > 0) {
        displayForm.append(messages[9]);
      }
      ClassName paramType = paramTypes[i];
      String paramName = paramNames[i];
      displayForm.append(paramType.getSimpleName());
      if (paramName != null && includeParamNames) {
        displayForm.append(' ').append(paramName);
      }
    }
    displayForm.append(')');
    return displayForm.toString();
  }

  public String getShortestForm() {
    StringBuffer displayForm = new StringBuffer();
    displayForm.append(name).append('(');
    for (int i = 0; i < paramTypes.length; i++) {
      if (i > 0) {
        displayForm.append(messages[9]);
      }
      ClassName paramType = paramTypes[i];
      displayForm.append(paramType.getSimpleName());
    }
    displayForm.append(')');
    return displayForm.toString();
  }

  public ClassName getReturnType() {
    return returnType;
  }

  public ClassName getClassName() {
    return className;
  }

  public String getName() {
    return name;
  }

  public ClassName[] getParamTypes() {
    return paramTypes;
  }

  public String[] getParamNames() {
    return paramNames;
  }

  /**
   * Returns true if the methods parameters include type parameter.
   */
  public boolean isGeneric() {
    for (int i = 0; i < paramTypes.length; i++) {
      if (paramTypes[i].isGeneric()) {
        return true;
      }
    }
    return false;
  }

  public boolean isConstructor() {
    return messages[5].equals(name);
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MethodSignature)) {
      return false;
    }

    return ((MethodSignature) obj).compareForm.equals(compareForm);
  }

  /**
   * Compares the class name, method name and the full type information
   * of the parameters.
   */
  public boolean fuzzyMatch(MethodSignature signature) {
    if (!signature.className.equals(this.className)) {
      return false;
    }
    if (!signature.name.equals(this.name)) {
      return false;
    }
    if (signature.paramTypes.length != this.paramTypes.length) {
      return false;
    }
    for (int i = 0; i < this.paramTypes.length; i++) {
      if (!signature.paramTypes[i].fuzzyMatch(this.paramTypes[i])) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    return compareForm.hashCode()^ className.hashCode();
  }

  public boolean equalsIgnoreClass(MethodSignature other) {
    return other != null && other.shortForm.equals(this.shortForm)
            && sameReturn(other);
  }

  private boolean sameReturn(MethodSignature other) {
    return other.returnType == returnType ||
            (other.returnType != null && other.returnType.equals(returnType));
  }

    /**
     * Returns a descriptive string with the method name and the
     * generic parameter types and names.
     *
     * @return the generic display form of the method signature
     */
    public String getGenericDisplayForm() {
        return getGenericDisplayForm(true);
    }

    public String getGenericDisplayForm(boolean includeParamNames) {
        StringBuffer displayForm = new StringBuffer(getName());
        displayForm.append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) {
                displayForm.append(messages[9]);
            }
            displayForm.append(paramTypes[i].getSimpleTypeName());
            if (includeParamNames) {
                displayForm.append(" ");
                displayForm.append(paramNames[i]);
            }
        }
        displayForm.append(')');
        return displayForm.toString();
    }
  
    public Member toMember() throws SecurityException, NoSuchMethodException,
            ClassNotFoundException {
        Class clazz = className.toClass();
        Class[] classParams = new Class[paramTypes.length];
        for (int i = 0; i < classParams.length; i++) {
            classParams[i] = paramTypes[i].toClass();
        }
        if (isConstructor()) {
            return clazz.getDeclaredConstructor(classParams);
        } else {
            return clazz.getDeclaredMethod(name, classParams);
        }
    }

  public boolean isJUnit3TestMethod() {
    return getName().startsWith( messages[14])
            && getParamTypes().length == 0
            && ClassName.VOID.equals(getReturnType());
  }

  /**
   * @param sig the Java method signature, in internal form
   * @return the pretty form, taking into account primitive types
   */
  public static String convertToPrettySignature(String sig, boolean includeRet) {
    StringBuffer newSig = new StringBuffer();
    newSig.append( "(");
    Type [] argTypes = Type.getArgumentTypes(sig);
    for (int i = 0; i < argTypes.length; i++) {
      Type argType = argTypes[i];
      if (i != 0) newSig.append( ", ");
      newSig.append(argType.getClassName());
    }
    newSig.append( ")");
    if (includeRet) newSig.append(Type.getReturnType(sig).getClassName());
    return newSig.toString();
  }

  public static MethodSignature fromMethod(Method method) {
    return fromMember(method.getDeclaringClass(), method.getName(),
                      method.getParameterTypes(), method.getReturnType());
  }

  public static MethodSignature fromConstructor(Constructor ctr) {
    return fromMember(ctr.getDeclaringClass(), messages[5],
                      ctr.getParameterTypes(), null);
  }
  
  private static MethodSignature fromMember(Class declaringClass, String name,
    Class[] parameterTypes, Class returnType) {
    ClassName className = ClassName.get(declaringClass);
    ClassName retType = (returnType == null) ? null :
      ClassName.get(returnType);
    ClassName[] paramsTypes = new ClassName[parameterTypes.length];
    for (int j = 0; j < paramsTypes.length; ++j) {
      paramsTypes[j] = ClassName.get(parameterTypes[j].getName());
    }
    return new MethodSignature(className, name, paramsTypes, retType);
  }

  private static char[] toCharBuffer(String x) {
    char[] chars = x.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 'R');
    }
    return chars;
  }

  private static String decodeString(char[] b) {
    for (int i = 0, j = b.length; i < j; i++) {

      char mask;
      switch (i % 5) {
        case 0:
          mask = 97;
          break;
        case 1:
          mask = 37;
          break;
        case 2:
          mask = 49;
          break;
        case 3:
          mask = 96;
          break;
        default:
          mask = 82;
          break;
      }
      b[i] = (char) (b[i] ^ mask);
    }

    return new String(b).intern();
  }

}
