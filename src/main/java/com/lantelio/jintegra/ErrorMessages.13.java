package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

class ErrorMessages
{
    public static String INTERNAL_ERROR_TRANSLATING = decode("");
    public static String RPC_BIND_PROTOCOL_ERROR = decode("");
    public static String RPC_CONNECTION_HANDLER_SEND_FAILED = decode("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = decode("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = decode("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = decode("");
    public static String RPC_EXPECTED_BIND_BUT_GOT = decode("");
    public static String RPC_FAULT_RECEIVED = decode("");
    public static String RPC_PROTOCOL_ERROR = decode("");
    public static String SANITY_CHECK_ON_AUTH_TYPE_FAILED = decode("");
    public static String SECURITY_EXCEPTION_OPENING_SOCKET = decode("");
    public static String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = decode("");
    public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decode("");
    public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = decode("");
    public static String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = decode("");
    public static String STRUCTURE_NULL_ON_SECOND_PASS = decode("");
    public static String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = decode("");
    public static String TERMINATING_WITH_EXCEPTION = decode("");
    public static String THREW_NULL_POINTER_EXCEPTION = decode("");
    public static String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = decode("");
    public static String TKIND_NOT_SUPPORTED = decode("");
    public static String TOO_MANY_DIMENSIONS = decode("");
    public static String TOO_MANY_SECURITY_BINDINGS = decode("");
    public static String TOO_MANY_STRING_BINDINGS = decode("");
    public static String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = decode("");
    public static String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = decode("");
    public static String UNABLE_TO_CREATE_LOG_FILE = decode("");
    public static String UNABLE_TO_ESTABLISH_PURE_AUTH = decode("");
    public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION = decode("");
    public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = decode("");
    public static String UNABLE_TO_RECEIVE_CALLS = decode("");
    public static String UNADVISE_ON_AND_GAVE_ERROR = decode("");
    public static String UNCLAIMED_POINTER_IDS = decode("");
    public static String UNEXPECTED = decode("");
    public static String UNEXPECTED_ERROR_AT_STAGE = decode("");
    public static String UNEXPECTED_ERROR_INVOKING = decode("");
    public static String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = decode("");
    public static String UNEXPECTED_INVOKING = decode("");
    public static String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = decode("");
    public static String UNEXPECTED_USING = decode("");
    public static String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = decode("");
    public static String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = decode("");
    public static String UNIMPLEMENTED = decode("");
    public static String UNIMPLEMENTED_INVOCATION = decode("");
    public static String UNKNOWN_ALIGNMENT_FOR = decode("");
    public static String UNKNOWN_COM_INTERFACE = decode("");
    public static String UNKNOWN_STRUCT_CLASS = decode("");
    public static String UNKNOWN_STRUCT_UUID = decode("");
    public static String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = decode("");
    public static String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = decode("");
    public static String VARIANT_NOT_SUPPORTED = decode("");
    public static String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = decode("");
    public static String WRAPPER_AROUND = decode("");
    public static String EXECUTOR_UNEXPECTED_ERROR = decode("");
    private static Translate translator = (Translate) Manager.get( (ErrorMessages.resourceClass == null) ? (ErrorMessages.resourceClass = loadClass(decode(""))) : ErrorMessages.resourceClass,
                                                                   (ErrorMessages.managerClass == null) ? (ErrorMessages.managerClass = loadClass(decode(""))) : ErrorMessages.managerClass );

    static Class resourceClass;
    static Class managerClass;
    
    static
    {
        if (translator != null)
        {
            try
            {
                Field[] fields = ((resourceClass == null) ? (resourceClass = loadClass(decode(""))) : resourceClass).getDeclaredFields();
                int index = 0;
                boolean checkBounds;
                if (Dispatch.controlFlag)
                {
                    checkBounds = false;
                }
                else
                {
                    checkBounds = true;
                }
                while (true)
                {
                    if (checkBounds)
                    {
                        if (index >= fields.length)
                        {
                            break;
                        }
                        checkBounds = false;
                    }
                    else
                    {
                        String key = fields[index].getName();
                        Object value = fields[index].get(null);
                        if (value instanceof String)
                        {
                            fields[index].set( null,
                                               translator.textOf(key, (String) value) );
                        }
                        index++;
                        checkBounds = true;
                    }
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e);
            }
        }
    }
    
    public static String translate(String source, Object replace)
    {
        try
        {
          return MessageFormat.format(source, replace);
        }
        catch (Exception e)
        {
          return MessageFormat.format(source, new String(""));
        }
    }
    
    public static String translate(String source, boolean replace)
    {
      return MessageFormat.format(source, new Boolean(replace));
    }
    
    public static String translate( String key,
                                    int brace1 )
    {
        return MessageFormat.format(key, new Integer(brace1));
    }
    
    public static String translate( String key,
                                    int brace1,
                                    int brace2 )
    {
        return MessageFormat.format( key, new Integer(brace1), new Integer(brace2) );
    }
    
    public static String translate( String key,
                                    Object brace1,
                                    Object brace2  )
    {
        return MessageFormat.format( key, brace1, brace2 );
    }
    
    public static String translate( String key,
                                    Object[] braces)
    {
        return MessageFormat.format(key, braces);
    }

    /**
     *  A forName wrapper that throws NoClassDefFoundErrors instead of
     *  ClassNotFoundExceptions.
     *
     *  @param className The classname
     *
     *  @exception NoClassDefFoundError
     *
     */
    
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     *  Decodes an encoded string literal by XOR-ing each character with a
     *  repeating five-value key.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++)
        {
            char current = chars[index];
            int keyValue;
            switch (index % 5)
            {
                case 0:
                    keyValue = 126;
                    break;
                case 1:
                    keyValue = 62;
                    break;
                case 2:
                    keyValue = 127;
                    break;
                case 3:
                    keyValue = 75;
                    break;
                default:
                    keyValue = 13;
                    break;
            }
            chars[index] = (char) (current ^ keyValue);
        }
        return new String(chars);
    }

}
