/*
 * Holds the user-visible message texts as static strings, each produced at class load by running a
 * stored literal through decrypt, and can then swap string field values for translated text.
 * Static initialization runs in textual order: the message fields are filled first, then
 * translator is fetched from Manager, then the static block rewrites String fields of
 * translateClass through translator.textOf. The translate overloads hand a template and its
 * arguments to MessageFormat so callers can fill placeholders such as {0} and {1}.
 */
package com.lantelio.java2com;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

class Messages {
    /**
     * Every constant is set in declaration order before translator and the static block run, so
     * all of them hold text when translation starts; they are not final, which lets Field.set
     * overwrite them.
     */
    public static String PRODUCT_VERSION = decrypt("");

    public static String ABOUT = decrypt("");

    public static String ABOUT_COPYRIGHT_1 = decrypt("");

    public static String ABOUT_COPYRIGHT_2 = decrypt("");

    public static String ABOUT_DIALOG_TITLE = decrypt("");

    public static String ABOUT_PRODUCT_NAME = decrypt("");

    public static String ABOUT_TOOL_NAME = decrypt("");

    public static String ADD = decrypt("");

    public static String ADD_CLASS_NAME_MAP = decrypt("");

    public static String ADD_MEMBER_NAME_MAP = decrypt("");

    public static String ADDING_TYPE = decrypt("");

    public static String ANALYZING_CLASS = decrypt("");

    public static String AUTO_SAVE_SETTINGS_ON_EXIT = decrypt("");

    public static String CANCEL = decrypt("");

    public static String CANNOT_FIND_WRAPPER_FOR = decrypt("");

    public static String CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE = decrypt("");

    public static String CHAR_EXPECTED = decrypt("");

    public static String CLASS_DIALOG_TITLE = decrypt("");

    public static String CLOSE = decrypt("");

    public static String CLOSE_TAG_NAME_NOT_MATCHED = decrypt("");

    public static String COM_NAME = decrypt("");

    public static String COMPANY = decrypt("");

    public static String CONTACT_EMAIL = decrypt("");

    public static String CREATING_TYPE_LIB = decrypt("");

    public static String CREATING_WRAPPER_FOR = decrypt("");

    public static String DUMP_ANALYSIS = decrypt("");

    public static String EXISTING_CLASSES_INTERFACES = decrypt("");

    public static String EXISTING_NAME_CHANGES = decrypt("");

    public static String GENERATE = decrypt("");

    public static String GENERATED_WRAPPERS_WILL_NOT_COMPILE = decrypt("");

    public static String INTERNAL_ERROR_TRANSLATING = decrypt("");

    public static String JAVA_CLASS_INTERFACE = decrypt("");

    public static String JAVA_CLASSES_AND_INTERFACES = decrypt("");

    public static String LICENSE_CODE = decrypt("");

    public static String LICENSE_INFORMATION = decrypt("");

    public static String LOAD = decrypt("");

    public static String LOAD_LICENSE_DIALOG_TITLE = decrypt("");

    public static String LOAD_SETTINGS = decrypt("");

    public static String LOAD_SETTINGS_DIALOG_TITLE = decrypt("");

    public static String MAIN_DIALOG_TITLE = decrypt("");

    public static String MAIN_HELP_MESSAGE = decrypt("");

    public static String MEMBER = decrypt("");

    public static String METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD = decrypt("");

    public static String METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC = decrypt("");

    public static String NAME_EXPECTED = decrypt("");

    public static String NAME_OF_GENERATED_IDL_FILE = decrypt("");

    public static String NAMES = decrypt("");

    public static String NAMES_DIALOG_TITLE = decrypt("");

    public static String NEW_NAME = decrypt("");

    public static String OK = decrypt("");

    public static String OUTPUT_DIRECTORY = decrypt("");

    public static String OUTPUT_DIRECTORY_DIALOG_TITLE = decrypt("");

    public static String REMOVE = decrypt("");

    public static String REMOVE_SELECTED = decrypt("");

    public static String SAVE = decrypt("");

    public static String SAVE_LICENSE_DIALOG_TITLE = decrypt("");

    public static String SAVE_SETTINGS = decrypt("");

    public static String SAVE_SETTINGS_DIALOG_TITLE = decrypt("");

    public static String SETTINGS_FILE_NOT_EXIST = decrypt("");

    public static String SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED = decrypt("");

    public static String SETTINGS_LOADED_FROM = decrypt("");

    public static String SETTINGS_SAVED_TO = decrypt("");

    public static String THERE_WERE_WARNINGS = decrypt("");

    public static String TYPE_LIBRARY_NAME_NOT_SPECIFIED = decrypt("");

    public static String TYPE_LIBRARY_NAME_NO_WHITESPACE = decrypt("");

    public static String UNEXPECTED_EXCEPTION = decrypt("");

    public static String UNEXPECTED_EXCEPTION_TEXT = decrypt("");

    public static String UNKNOWN_TH = decrypt("");

    public static String WAS_GENERATED_BY_COM2JAVA = decrypt("");

    public static String YES = decrypt("");

    /**
     * Both references start non-null, so the null-check-and-load expressions below use them
     * directly and reach loadClass only if a field is null.
     */
    static Class translateClass = Translate.class;
    static Class managerClass = Messages.class;
    /**
     * When Manager.get returns null the static block does nothing and the decrypted defaults stay
     * in place.
     */
    private static Translate translator = (Translate)Manager.get(translateClass == null ? (translateClass=loadClass(decrypt(""))) : translateClass,managerClass == null ? (managerClass=loadClass(decrypt(""))) : managerClass);

    static
    {
        if (translator != null)
        {
            try
            {
                // Each declared field of translateClass is read with get(null), a static read, and
                // a String value is replaced by the translator's text keyed by the field name;
                // other values are left alone.
                for (Field ff : (translateClass == null ? (translateClass=loadClass(decrypt(""))) : translateClass).getDeclaredFields())
                {
                    String name = ff.getName();
                    Object value = ff.get(null);
                    if (value instanceof String)
                    {
                        String text = (String)value;
                        ff.set(null,translator.textOf(name,text));
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure aborts class initialization, surfacing as
                // ExceptionInInitializerError; INTERNAL_ERROR_TRANSLATING is already set because
                // field initializers ran first.
                throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e);
            }
        }
    } 

    /**
     * The template's {0}, {1} placeholders are filled from the arguments, e.g. "{0} of {1}" with 3
     * and 7 gives "3 of 7".
     */
    public static String translate(String template,Object parameter)
    {
        return MessageFormat.format(template,parameter);
    }

    public static String translate(String template,boolean parameter)
    {
        // Primitives are boxed so they fit MessageFormat's Object arguments.
        return MessageFormat.format(template,new Boolean(parameter));
    }

    public static String translate(String template,int parameter)
    {
        return MessageFormat.format(template,new Integer(parameter));
    }

    public static String translate(String template,int parameter1,int parameter2)
    {
        return MessageFormat.format(template,new Integer(parameter1),new Integer(parameter2));
    }

    public static String translate(String template,Object parameter1,Object parameter2)
    {
        return MessageFormat.format(template,parameter1,parameter2);
    }

    /**
     * The array is passed through as the argument list, so element i fills placeholder {i}.
     */
    public static String translate(String template,Object parameters[])
    {
        return MessageFormat.format(template,parameters);
    }

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError so this can
     * run inside field initializers without a try block.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException notFound)
        {
            throw(new NoClassDefFoundError(notFound.getMessage()));
        } 
    }

    /**
     * XORs position i with one of five keys chosen by i % 5, so output length equals input length;
     * XOR undoes itself, so the same routine encodes. Example: index 7 gives 7 % 5 = 2, key 6, so
     * 'A' (65) becomes 71 and 71 returns to 65.
     */
    private static String decrypt(String input)
    {
        char chars[] = input.toCharArray();
        int length = chars.length;
        for (int i=0;i<length;i++)
        {
            char ch = chars[i];
            switch (i%5)
            {
                case 0:
                    ch = (char)((int)ch^75);
                    break;
                case 1:
                    ch = (char)((int)ch^113);
                    break;
                case 2:
                    ch = (char)((int)ch^6);
                    break;
                case 3:
                    ch = (char)((int)ch^89);
                    break;
                case 4:
                    ch = (char)((int)ch^75);
                    break;
            } 
            chars[i] = ch;
        } 
        return new String(chars);
    } 
} 
// class Messages
