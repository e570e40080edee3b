/*
 * Holds the program's message and version texts as public static String fields, most of them
 * produced by passing a literal through decodeString while the class initializes. Once every field
 * initializer has run, a Translate object is obtained from Manager.get using this class and
 * Translate.class. The static block then reads every declared field by reflection and replaces
 * each String value with translator.textOf(fieldName, currentValue), so each field's name serves
 * as its lookup key. Callers fill MessageFormat placeholders in these texts through the translate
 * overloads. loadClass turns a missing class into an Error so that it can be called from field
 * initializers.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/*
 * Version and message strings, decoded when the class is loaded.
 */
class ErrorMessages {
    /**
     * resourceClass names the class whose declared fields the static block rewrites, and it is the
     * first argument to Manager.get. It is a non-final static assigned first in initialization
     * order, so the later ternaries normally find it already set to ErrorMessages.class. They call
     * loadClass, and store the result back here, only if the field has become null.
     */
    static Class resourceClass = ErrorMessages.class;
    /**
     * managerClass is the second argument to Manager.get, and the result is cast to Translate. If
     * a class were used here whose result is not a Translate, that cast would throw
     * ClassCastException during class initialization. The JVM would then report
     * ExceptionInInitializerError, and every later use of ErrorMessages would fail with
     * NoClassDefFoundError.
     */
    static Class managerClass = Translate.class;

    /**
     * ROOT_VERSION must stay declared above CONFIG_VERSION. Static initializers run in text order,
     * and Java rejects a forward reference by simple name inside an initializer, so moving this
     * field below CONFIG_VERSION would stop compilation.
     */
    public static String ROOT_VERSION = decodeString("");
    /**
     * SB_VERSION is a plain literal that does not go through decodeString. The translation pass
     * still visits it because it is a String field, so its final value is whatever textOf returns
     * for the key SB_VERSION and this starting text.
     */
    public static String SB_VERSION = "";
    /**
     * CONFIG_VERSION is joined from ROOT_VERSION, one space and SB_VERSION while those two still
     * hold their values from before translation. The later pass translates CONFIG_VERSION as a
     * whole under its own key and never rebuilds it. Translating ROOT_VERSION or SB_VERSION
     * therefore does not change the text of CONFIG_VERSION.
     */
    public static String CONFIG_VERSION = new StringBuffer()
        .append(ROOT_VERSION).append(" ")
        .append(SB_VERSION).toString();

    /**
     * Each field's name is the key that the static block hands to translator.textOf together with
     * the field's decoded text. Renaming a field changes the text it receives after translation,
     * even when the literal stays the same. Moving a field within the class changes nothing,
     * because the lookup does not depend on position.
     */
    public static String EXCEPTION_REJECTING_CALL
        = decodeString("");
    public static String OBJECT_EXPORT_BANNED
        = decodeString("");
    public static String OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED
        = decodeString("");
    public static String NO_SPI_SOCKET_MANAGER
        = decodeString("");
    public static String NO_SPI_DES
        = decodeString("");
    public static String NO_SPI_LICENSE
        = decodeString("");
    public static String NO_SPI_THREAD_MANAGER
        = decodeString("");
    public static String NO_LICENSE
        = decodeString("");
    public static String BAD_LICENSE
        = decodeString("");
    public static String EXPIRED_LICENSE
        = decodeString("");
    /**
     * INTERNAL_ERROR_TRANSLATING is the prefix of the RuntimeException thrown when the translation
     * pass fails. It is itself one of the fields being rewritten, so that message carries either
     * its decoded or its translated text, depending on whether the pass had reached this field
     * before the failure.
     */
    public static String INTERNAL_ERROR_TRANSLATING
        = decodeString("");
    public static String RPC_LISTENER_STARTED
        = decodeString("");

    /**
     * Another thread that touches these fields during class initialization waits until
     * initialization finishes, so it sees translated text. Only code that re-enters this class on
     * the initializing thread, for example from inside Manager.get or textOf, could read a value
     * from before translation, or null for a field whose initializer has not yet run.
     */
    public static String REM_OR_TS
        = decodeString("");
    public static String LOGGER_THREAD_DESC
        = decodeString("");
    public static String NATIVE_INIT_THREAD_DESC
        = decodeString("");
    public static String PONG_THREAD_DESC
        = decodeString("");
    public static String CID_RH_THREAD_DESC
        = decodeString("");
    public static String RH_THREAD_DESC
        = decodeString("");

    /**
     * Names such as these are keys like any other. The pass uses the exact text returned by
     * Field.getName, with the leading underscore and trailing L included, so changing the case of
     * any letter produces a different key.
     */
    public static String _5L =
        decodeString("");
    public static String _12L =
        decodeString("");
    public static String _14L =
        decodeString("");
    public static String _32L =
        decodeString("");
    public static String _33L =
        decodeString("");
    public static String _58L =
        decodeString("");
    public static String _59L =
        decodeString("");
    public static String _64L =
        decodeString("");
    public static String _65L =
        decodeString("");
    public static String _67L =
        decodeString("");
    public static String _68L =
        decodeString("");
    public static String _69L =
        decodeString("");
    public static String _70L =
        decodeString("");
    public static String _71L =
        decodeString("");
    public static String _86L =
        decodeString("");
    public static String _89L =
        decodeString("");
    public static String _100L =
        decodeString("");
    public static String _101L =
        decodeString("");
    public static String _102L =
        decodeString("");
    public static String _103L =
        decodeString("");
    public static String _109L =
        decodeString("");
    public static String _111L =
        decodeString("");
    public static String _230L =
        decodeString("");
    public static String _231L =
        decodeString("");
    public static String _232L =
        decodeString("");
    public static String _233L =
        decodeString("");
    public static String _234L =
        decodeString("");
    public static String _240L =
        decodeString("");
    public static String _995L =
        decodeString("");
    public static String _996L =
        decodeString("");
    public static String _997L =
        decodeString("");
    public static String _998L =
        decodeString("");
    public static String _1001L =
        decodeString("");
    public static String _1056L =
        decodeString("");
    public static String _1057L =
        decodeString("");
    public static String _1058L =
        decodeString("");
    public static String _1059L =
        decodeString("");
    public static String _1060L =
        decodeString("");
    public static String _1061L =
        decodeString("");
    public static String _1062L =
        decodeString("");
    public static String _1064L =
        decodeString("");
    public static String _1067L =
        decodeString("");
    public static String _1069L =
        decodeString("");
    public static String _1070L =
        decodeString("");
    public static String _1114L =
        decodeString("");
    public static String _1115L =
        decodeString("");
    public static String _1150L =
        decodeString("");
    public static String _1151L =
        decodeString("");
    public static String _1152L =
        decodeString("");
    public static String _1153L =
        decodeString("");
    public static String _1154L =
        decodeString("");
    public static String _2202L =
        decodeString("");
    public static String _2250L =
        decodeString("");
// Static message strings, each decoded once when the class is loaded.
    public static String _2401L = decodeString("");
    /**
     * These fields must remain static. The pass reads and writes them with get(null) and set(null,
     * value), and a non-static field would make get(null) throw NullPointerException. The catch
     * below would turn that into a RuntimeException that fails class initialization.
     */
    public static String _2402L = decodeString("");
    public static String _2404L = decodeString("");
    public static String _1200L = decodeString("");
    public static String _1201L = decodeString("");
    public static String _1203L = decodeString("");
    public static String _1204L = decodeString("");
    public static String _1205L = decodeString("");
    public static String _1206L = decodeString("");
    public static String _1209L = decodeString("");
    public static String _1210L = decodeString("");
    public static String _1211L = decodeString("");
    public static String _1212L = decodeString("");
    public static String _1213L = decodeString("");
    public static String _1214L = decodeString("");
    public static String _1216L = decodeString("");
    public static String _1217L = decodeString("");
    public static String _1218L = decodeString("");
    public static String _1219L = decodeString("");
    public static String _1220L = decodeString("");
    public static String _1221L = decodeString("");
    public static String _1222L = decodeString("");
    public static String _1223L = decodeString("");
    public static String _1225L = decodeString("");
    public static String _1226L = decodeString("");
    public static String _1228L = decodeString("");
    public static String _1229L = decodeString("");
    public static String _1230L = decodeString("");
    public static String _1231L = decodeString("");
    public static String _1232L = decodeString("");
    public static String _1233L = decodeString("");
    public static String _1234L = decodeString("");
    public static String _1235L = decodeString("");
    public static String _1236L = decodeString("");
    public static String _1237L = decodeString("");
    public static String _1238L = decodeString("");
    public static String _1239L = decodeString("");
    public static String _1240L = decodeString("");
    public static String _1241L = decodeString("");
    public static String _1242L = decodeString("");
    public static String _1243L = decodeString("");
    public static String _1244L = decodeString("");
    public static String _1245L = decodeString("");
    public static String _1300L = decodeString("");
    public static String _1301L = decodeString("");
    public static String _1302L = decodeString("");
    public static String _1303L = decodeString("");
    public static String _1304L = decodeString("");
    public static String _1305L = decodeString("");
    public static String _1306L = decodeString("");
    public static String _1307L = decodeString("");
    public static String _1308L = decodeString("");
    public static String _1309L = decodeString("");
    public static String _1310L = decodeString("");
    public static String _1311L = decodeString("");
    public static String _1312L = decodeString("");
    public static String _1313L = decodeString("");
    public static String _1314L = decodeString("");
    public static String _1315L = decodeString("");
    public static String _1316L = decodeString("");
    public static String _1317L = decodeString("");
    public static String _1318L = decodeString("");
    public static String _1319L = decodeString("");
    public static String _1320L = decodeString("");
    public static String _1321L = decodeString("");
    public static String _1322L = decodeString("");
    /**
     * A single declaration with comma-separated declarators still yields a separate Field for each
     * name. Each name in this list is therefore looked up and translated under its own key,
     * exactly as if it were declared on its own line.
     */
    public static String
    constant1323 = decodeString(""),
    constant1324 = decodeString(""),
    constant1325 = decodeString(""),
    constant1326 = decodeString(""),
    constant1327 = decodeString(""),
    constant1328 = decodeString(""),
    constant1329 = decodeString(""),
    constant1330 = decodeString(""),
    constant1331 = decodeString(""),
    constant1332 = decodeString(""),
    constant1333 = decodeString(""),
    constant1334 = decodeString(""),
    constant1335 = decodeString(""),
    constant1336 = decodeString(""),
    constant1337 = decodeString(""),
    constant1338 = decodeString(""),
    constant1340 = decodeString(""),
    constant1341 = decodeString(""),
    constant1342 = decodeString(""),
    constant1343 = decodeString(""),
    constant1344 = decodeString(""),
    constant1345 = decodeString(""),
    constant1346 = decodeString(""),
    constant1347 = decodeString(""),
    constant1348 = decodeString(""),
    constant1349 = decodeString(""),
    constant1350 = decodeString(""),
    constant1351 = decodeString(""),
    constant1352 = decodeString(""),
    constant1353 = decodeString(""),
    constant1354 = decodeString(""),
    constant1355 = decodeString(""),
    constant1356 = decodeString(""),
    constant1357 = decodeString(""),
    constant1358 = decodeString(""),
    constant1359 = decodeString(""),
    constant1360 = decodeString(""),
    constant1361 = decodeString(""),
    constant1362 = decodeString(""),
    constant1363 = decodeString(""),
    constant1364 = decodeString(""),
    constant1365 = decodeString(""),
    constant1366 = decodeString(""),
    constant1367 = decodeString(""),
    constant1368 = decodeString(""),
    constant1369 = decodeString(""),
    constant1370 = decodeString(""),
    constant1371 = decodeString(""),
    constant1372 = decodeString(""),
    constant1373 = decodeString(""),
    constant1374 = decodeString(""),
    constant1375 = decodeString(""),
    constant1376 = decodeString(""),
    constant1377 = decodeString(""),
    constant1378 = decodeString(""),
    constant1379 = decodeString(""),
    constant1380 = decodeString(""),
    constant1381 = decodeString("");

    /**
     * These fields must also stay non-final. Field.set on a static final field throws
     * IllegalAccessException even from inside the declaring class, and that would abort the pass
     * and the class initialization with it.
     */
    public static String stringConstant1382 = decodeString("");
    public static String stringConstant1383 = decodeString("");
    public static String stringConstant1384 = decodeString("");
    public static String stringConstant1385 = decodeString("");
    public static String stringConstant1386 = decodeString("");
    public static String stringConstant1387 = decodeString("");
    public static String stringConstant1388 = decodeString("");
    public static String stringConstant1389 = decodeString("");
    public static String stringConstant1390 = decodeString("");
    public static String stringConstant1391 = decodeString("");
    public static String stringConstant1392 = decodeString("");
    public static String stringConstant1393 = decodeString("");
    public static String stringConstant1394 = decodeString("");
    public static String stringConstant1395 = decodeString("");
    public static String stringConstant1459 = decodeString("");
    public static String stringConstant1460 = decodeString("");
    public static String stringConstant1700 = decodeString("");
    public static String stringConstant1701 = decodeString("");
    public static String stringConstant1702 = decodeString("");
    public static String stringConstant1703 = decodeString("");
    public static String stringConstant1704 = decodeString("");
    public static String stringConstant1705 = decodeString("");
    public static String stringConstant1706 = decodeString("");
    public static String stringConstant1707 = decodeString("");
    public static String stringConstant1708 = decodeString("");
    public static String stringConstant1709 = decodeString("");
    public static String stringConstant1710 = decodeString("");
    public static String stringConstant1711 = decodeString("");
    public static String stringConstant1712 = decodeString("");
    public static String stringConstant1713 = decodeString("");
    public static String stringConstant1714 = decodeString("");
    public static String stringConstant1715 = decodeString("");
    public static String stringConstant1716 = decodeString("");
    public static String stringConstant1717 = decodeString("");
    public static String stringConstant1718 = decodeString("");
    public static String stringConstant1719 = decodeString("");
    public static String stringConstant1720 = decodeString("");
    public static String stringConstant1721 = decodeString("");
    public static String stringConstant1722 = decodeString("");
    public static String stringConstant1723 = decodeString("");
    public static String stringConstant1724 = decodeString("");
    public static String stringConstant1725 = decodeString("");
    public static String stringConstant1726 = decodeString("");
    public static String stringConstant1727 = decodeString("");
    public static String stringConstant1728 = decodeString("");
    public static String stringConstant1730 = decodeString("");
    public static String stringConstant1732 = decodeString("");
    public static String stringConstant1733 = decodeString("");
    public static String stringConstant1734 = decodeString("");
    public static String stringConstant1735 = decodeString("");
    public static String stringConstant1736 = decodeString("");
    public static String stringConstant1737 = decodeString("");
    public static String stringConstant1739 = decodeString("");
    public static String stringConstant1740 = decodeString("");
    public static String stringConstant1741 = decodeString("");
    public static String stringConstant1742 = decodeString("");
    public static String stringConstant1743 = decodeString("");
    public static String stringConstant1744 = decodeString("");
    public static String stringConstant1745 = decodeString("");
    public static String stringConstant1746 = decodeString("");
    public static String stringConstant1747 = decodeString("");
    public static String stringConstant1748 = decodeString("");
    public static String stringConstant1749 = decodeString("");
    public static String stringConstant1750 = decodeString("");
    public static String stringConstant1751 = decodeString("");
    public static String stringConstant1752 = decodeString("");
    public static String stringConstant1753 = decodeString("");
    public static String stringConstant1754 = decodeString("");
    public static String stringConstant1755 = decodeString("");
    public static String stringConstant1756 = decodeString("");
    public static String stringConstant1757 = decodeString("");
    public static String stringConstant1758 = decodeString("");
    public static String stringConstant1759 = decodeString("");
    public static String stringConstant1760 = decodeString("");
    public static String stringConstant1761 = decodeString("");
    public static String stringConstant1762 = decodeString("");
    public static String stringConstant1763 = decodeString("");
    public static String stringConstant1764 = decodeString("");
    public static String stringConstant1765 = decodeString("");
    public static String stringConstant1766 = decodeString("");
    public static String stringConstant1767 = decodeString("");
    public static String stringConstant1768 = decodeString("");
    public static String stringConstant1769 = decodeString("");
/**
   Holds encoded message strings, decoded once when the class is initialized.
 */

    public static String constantString1770 = decodeString("");
	/**
	 * Within this class, a new String field needs no other wiring. getDeclaredFields returns it,
	 * and the pass translates it under its own name along with the rest.
	 */
	public static String constantString1771 = decodeString("");
	public static String constantString1772 = decodeString("");
	public static String constantString1773 = decodeString("");
	public static String constantString1774 = decodeString("");
	public static String constantString1775 = decodeString("");
	public static String constantString1777 = decodeString("");
	public static String constantString1778 = decodeString("");
	public static String constantString1779 = decodeString("");
	public static String constantString1780 = decodeString("");
	public static String constantString1781 = decodeString("");
	public static String constantString1782 = decodeString("");
	public static String constantString1783 = decodeString("");
	public static String constantString1784 = decodeString("");
	public static String constantString1785 = decodeString("");
	public static String constantString1786 = decodeString("");
	public static String constantString1787 = decodeString("");
	public static String constantString1788 = decodeString("");
	public static String constantString1789 = decodeString("");
	public static String constantString1790 = decodeString("");
	public static String constantString1791 = decodeString("");
	public static String constantString1792 = decodeString("");
	public static String constantString1793 = decodeString("");
	public static String constantString1794 = decodeString("");
	public static String constantString1795 = decodeString("");
	public static String constantString1796 = decodeString("");
	public static String constantString1797 = decodeString("");
	public static String constantString1798 = decodeString("");
	public static String constantString1799 = decodeString("");
	public static String constantString1800 = decodeString("");
	public static String constantString1801 = decodeString("");
	public static String constantString1802 = decodeString("");
	public static String constantString1803 = decodeString("");
	public static String constantString1804 = decodeString("");
	public static String constantString1805 = decodeString("");
    public static String constantString1806 = decodeString("");
	public static String constantString1807 = decodeString("");
	public static String constantString1808 = decodeString("");
	public static String constantString1809 = decodeString("");
	public static String constantString1810 = decodeString("");
	public static String constantString1811 = decodeString("");
	public static String constantString1812 = decodeString("");
	public static String constantString1813 = decodeString("");
	public static String constantString1814 = decodeString("");
	public static String constantString1815 = decodeString("");
	public static String constantString1816 = decodeString("");
	public static String constantString1817 = decodeString("");
	public static String constantString1818 = decodeString("");
	public static String constantString1819 = decodeString("");
	public static String constantString1820 = decodeString("");
	public static String constantString1821 = decodeString("");
	public static String constantString1822 = decodeString("");
	public static String constantString1823 = decodeString("");
	public static String constantString1824 = decodeString("");
	public static String constantString1825 = decodeString("");
	public static String constantString1826 = decodeString("");
	public static String constantString1827 = decodeString("");
	public static String constantString1828 = decodeString("");
	public static String constantString1829 = decodeString("");
	public static String constantString1830 = decodeString("");
	public static String constantString1831 = decodeString("");
	public static String constantString1832 = decodeString("");

    /**
     * The pass may visit fields in any order, since getDeclaredFields promises none. Each field's
     * translation depends only on its own name and current value, so no field relies on another
     * having been translated first.
     */
    public static String constantString1898 = decodeString("");
	public static String constantString1899 = decodeString("");
	public static String constantString1900 = decodeString("");
	public static String constantString1901 = decodeString("");
	public static String constantString1902 = decodeString("");
	public static String constantString1903 = decodeString("");
	public static String constantString1904 = decodeString("");
	public static String constantString1905 = decodeString("");
	public static String constantString1906 = decodeString("");
	public static String constantString1907 = decodeString("");
	public static String constantString1908 = decodeString("");
	public static String constantString1909 = decodeString("");


    // Message strings, decoded when the class is initialised.
    public static String _1910L = decodeString("");
    /**
     * A field that has to keep its decoded text untranslated cannot be a plain String field in
     * this class. The instanceof test in the pass matches every declared field whose value is a
     * non-null String.
     */
    public static String _1911L = decodeString("");
    public static String _1912L = decodeString("");
    public static String _1913L = decodeString("");
    public static String _6118L = decodeString("");
    /**
     * Each field holds its own key, so two fields with different names may start from identical
     * literals and still end up with different texts, depending on what textOf returns for each
     * name.
     */
    public static String _0X8000FFFFL = decodeString("");
    public static String _0X80004001L = decodeString("");
    public static String _0X8007000EL = decodeString("");
    public static String _0X80070057L = decodeString("");
    public static String _0X80004002L = decodeString("");
    public static String _0X80004003L = decodeString("");
    public static String _0X80070006L = decodeString("");
    public static String _0X80004004L = decodeString("");
    public static String _0X80004005L = decodeString("");
    public static String _0X80070005L = decodeString("");
    public static String _0X80000001L = decodeString("");
    public static String _0X80000002L = decodeString("");
    public static String _0X80000003L = decodeString("");
    public static String _0X80000004L = decodeString("");
    public static String _0X80000005L = decodeString("");
    public static String _0X80000006L = decodeString("");
    public static String _0X80000007L = decodeString("");
    public static String _0X80000008L = decodeString("");
    public static String _0X80000009L = decodeString("");
    public static String _0X8000000AL = decodeString("");
    public static String _0X80004006L = decodeString("");
    public static String _0X80004007L = decodeString("");
    public static String _0X80004008L = decodeString("");
    public static String _0X80004009L = decodeString("");
    public static String _0X8000400AL = decodeString("");
    public static String _0X8000400BL = decodeString("");
    public static String _0X8000400CL = decodeString("");
    public static String _0X8000400DL = decodeString("");
    public static String _0X8000400EL = decodeString("");
    public static String _0X8000400FL = decodeString("");
    public static String _0X80004010L = decodeString("");
    public static String _0X80004011L = decodeString("");
    public static String _0X80004012L = decodeString("");
    public static String _0X80004013L = decodeString("");
    public static String _0X80004014L = decodeString("");
    public static String _0X80004015L = decodeString("");
    public static String _0X80004016L = decodeString("");
    public static String _0X80004017L = decodeString("");
    public static String _0X80004018L = decodeString("");
    public static String _0X80004019L = decodeString("");
    public static String _0X8000401AL = decodeString("");
    public static String _0X8000401BL = decodeString("");
    public static String _0X8000401CL = decodeString("");
    public static String _0X8000401DL = decodeString("");
    public static String _0X8000401EL = decodeString("");
    public static String _0X8000401FL = decodeString("");
    public static String _0X80004020L = decodeString("");
    public static String _0X80004021L = decodeString("");
    public static String _0X80040000L = decodeString("");
    public static String _0X80040001L = decodeString("");
    public static String _0X80040002L = decodeString("");
    public static String _0X80040003L = decodeString("");
    public static String _0X80040004L = decodeString("");
    public static String _0X80040005L = decodeString("");
    public static String _0X80040006L = decodeString("");
    public static String _0X80040007L = decodeString("");
    public static String _0X80040008L = decodeString("");
    public static String _0X80040009L = decodeString("");
    public static String _0X8004000AL = decodeString("");
    public static String _0X8004000BL = decodeString("");
    public static String _0X8004000CL = decodeString("");
    public static String _0X8004000DL = decodeString("");
    public static String _0X8004000EL = decodeString("");
    public static String _0X8004000FL = decodeString("");
    public static String _0X80040010L = decodeString("");
    public static String _0X80040011L = decodeString("");
    public static String _0X80040012L = decodeString("");
    public static String _0X80040064L = decodeString("");
    public static String _0X80040065L = decodeString("");
    public static String _0X80040066L = decodeString("");
    public static String _0X80040067L = decodeString("");
    public static String _0X80040068L = decodeString("");
    public static String _0X80040069L = decodeString("");
    public static String _0X8004006AL = decodeString("");
    public static String _0X8004006BL = decodeString("");
    public static String _0X8004006CL = decodeString("");
    public static String _0X8004006DL = decodeString("");
    public static String _0X80040110L = decodeString("");
    public static String _0X80040111L = decodeString("");
    public static String _0X80040140L = decodeString("");
    public static String _0X80040150L = decodeString("");
    public static String _0X80040151L = decodeString("");
    public static String _0X80040152L = decodeString("");
    public static String _0X80040153L = decodeString("");
    public static String _0X80040154L = decodeString("");
    public static String _0X80040155L = decodeString("");

  /**
   * Each initializer calls decodeString independently. decodeString reads no static state of this
   * class, so it works even though the class is still being initialized when these lines run.
   */
  public static String _0X80040170L = decodeString("");
  public static String _0X80040180L = decodeString("");
  public static String _0X80040181L = decodeString("");
  public static String _0X800401A0L = decodeString("");
  public static String _0X800401A1L = decodeString("");
  public static String _0X800401C0L = decodeString("");
  public static String _0X800401C1L = decodeString("");
  public static String _0X800401C2L = decodeString("");
  public static String _0X800401C3L = decodeString("");
  public static String _0X800401C4L = decodeString("");
  public static String _0X800401C5L = decodeString("");
  public static String _0X800401D0L = decodeString("");
  public static String _0X800401D1L = decodeString("");
  public static String _0X800401D2L = decodeString("");
  public static String _0X800401D3L = decodeString("");
  public static String _0X800401D4L = decodeString("");
  public static String _0X800401E0L = decodeString("");
  public static String _0X800401E1L = decodeString("");
  public static String _0X800401E2L = decodeString("");
  public static String _0X800401E3L = decodeString("");
  public static String _0X800401E4L = decodeString("");
  public static String _0X800401E5L = decodeString("");
  public static String _0X800401E6L = decodeString("");
  public static String _0X800401E7L = decodeString("");
  public static String _0X800401E8L = decodeString("");
  public static String _0X800401E9L = decodeString("");
  public static String _0X800401EAL = decodeString("");
  public static String _0X800401EBL = decodeString("");
  public static String _0X800401ECL = decodeString("");
  public static String _0X800401EDL = decodeString("");
  public static String _0X800401EEL = decodeString("");
  public static String _0X800401EFL = decodeString("");
  public static String _0X800401F0L = decodeString("");
  public static String _0X800401F1L = decodeString("");
  public static String _0X800401F2L = decodeString("");
  public static String _0X800401F3L = decodeString("");
  public static String _0X800401F4L = decodeString("");
  public static String _0X800401F5L = decodeString("");
  public static String _0X800401F6L = decodeString("");
  public static String _0X800401F7L = decodeString("");
  public static String _0X800401F8L = decodeString("");
  public static String _0X800401F9L = decodeString("");
  public static String _0X800401FAL = decodeString("");
  public static String _0X800401FBL = decodeString("");
  public static String _0X800401FCL = decodeString("");
  public static String _0X800401FDL = decodeString("");
  public static String _0X800401FEL = decodeString("");
  public static String _0X800401FFL = decodeString("");
  /**
   * Every call to decodeString builds a new String from a char array, so two fields with identical
   * literals still hold distinct String objects. After translation they may or may not share an
   * object, so compare these texts with equals, never with ==.
   */
  public static String _0X00040000L = decodeString("");
  public static String _0X00040001L = decodeString("");
  public static String _0X00040002L = decodeString("");
  public static String _0X00040100L = decodeString("");
  public static String _0X00040101L = decodeString("");
  public static String _0X00040102L = decodeString("");
  public static String _0X00040130L = decodeString("");
  public static String _0X00040140L = decodeString("");
  public static String _0X00040170L = decodeString("");
  public static String _0X00040171L = decodeString("");
  public static String _0X00040172L = decodeString("");
  public static String _0X00040180L = decodeString("");
  public static String _0X00040181L = decodeString("");
  public static String _0X00040182L = decodeString("");
  public static String _0X000401A0L = decodeString("");
  public static String _0X000401C0L = decodeString("");
  public static String _0X000401E2L = decodeString("");
  public static String _0X000401E4L = decodeString("");
  public static String _0X000401E5L = decodeString("");
  public static String _0X000401E6L = decodeString("");
  public static String _0X000401E7L = decodeString("");
  /**
   * Decoding happens once per field, inside class initialization. Reading a field later just
   * returns the stored String and never runs decodeString again.
   */
  public static String _0X80080001L = decodeString("");
  public static String _0X80080002L = decodeString("");
  public static String _0X80080003L = decodeString("");
  public static String _0X80080004L = decodeString("");
  public static String _0X80080005L = decodeString("");
  public static String _0X80080006L = decodeString("");
  public static String _0X80080007L = decodeString("");
  public static String _0X80080008L = decodeString("");
  public static String _0X80080009L = decodeString("");
  public static String _0X80080010L = decodeString("");
  public static String _0X80080011L = decodeString("");
  public static String _0X00080012L = decodeString("");
  /**
   * Initializers run strictly in text order. A failure in any one of them, such as a
   * NullPointerException from decodeString on a null literal, aborts class initialization before
   * the translator is obtained and before any field is translated.
   */
  public static String _0X80020001L = decodeString("");
  public static String _0X80020003L = decodeString("");
  public static String _0X80020004L = decodeString("");
  public static String _0X80020005L = decodeString("");
  public static String _0X80020006L = decodeString("");
  public static String _0X80020007L = decodeString("");
  public static String _0X80020008L = decodeString("");
  public static String _0X80020009L = decodeString("");
  public static String _0X8002000AL = decodeString("");
  public static String _0X8002000BL = decodeString("");
  public static String _0X8002000CL = decodeString("");
  public static String _0X8002000DL = decodeString("");
  public static String _0X8002000EL = decodeString("");
  public static String _0X8002000FL = decodeString("");
  public static String _0X80020010L = decodeString("");
  public static String _0X80020011L = decodeString("");
  public static String _0X80028016L = decodeString("");
  public static String _0X80028018L = decodeString("");
  public static String _0X80028019L = decodeString("");
  public static String _0X8002801CL = decodeString("");
  public static String _0X8002801DL = decodeString("");
  public static String _0X80028027L = decodeString("");
  public static String _0X80028028L = decodeString("");
  public static String _0X80028029L = decodeString("");
  public static String _0X8002802AL = decodeString("");
  public static String _0X8002802BL = decodeString("");
  public static String _0X8002802CL = decodeString("");
  public static String _0X8002802DL = decodeString("");
  public static String _0X8002802EL = decodeString("");
  public static String _0X8002802FL = decodeString("");
  public static String _0X800288BDL = decodeString("");
  public static String _0X800288C5L = decodeString("");
  public static String _0X800288C6L = decodeString("");
  public static String _0X800288CFL = decodeString("");
  public static String _0X80028CA0L = decodeString("");



        public static String _0X80028CA1L=decodeString("");
        public static String _0X80028CA2L=decodeString("");
        public static String _0X80028CA3L=decodeString("");
        public static String _0X80029C4AL=decodeString("");
        public static String _0X80029C83L=decodeString("");
        public static String _0X80029C84L=decodeString("");

    /**
     * Public visibility is what lets other classes read these texts directly. The pass itself does
     * not need it, because reflective access from inside the declaring class is allowed even for
     * private members, as it is for the private translator field.
     */
    public static String _0X80010001L=	decodeString("");
    public static String _0X80010002L=	decodeString("");
    public static String _0X80010003L= decodeString("");
    public static String _0X80010004L= decodeString("");
    public static String _0X80010005L= decodeString("");
    public static String _0X80010006L= decodeString("");
    public static String _0X80010007L= decodeString("");
    public static String _0X80010008L= decodeString("");
    public static String _0X80010009L= decodeString("");
    public static String _0X8001000AL= decodeString("");
    public static String _0X8001000BL= decodeString("");
    public static String _0X8001000CL= decodeString("");
    public static String _0X8001000DL= decodeString("");
    public static String _0X8001000EL= decodeString("");
    public static String _0X8001000FL= decodeString("");
    public static String _0X80010010L= decodeString("");
    public static String _0X80010011L= decodeString("");
    public static String _0X80010012L= decodeString("");
    public static String _0X80010100L= decodeString("");
    public static String _0X80010101L= decodeString("");
    public static String _0X80010102L= decodeString("");
    public static String _0X80010103L= decodeString("");
    public static String _0X80010104L= decodeString("");
    public static String _0X80010105L= decodeString("");
    public static String _0X80010106L= decodeString("");
    public static String _0X80010107L= decodeString("");
    public static String _0X80010108L= decodeString("");
    public static String _0X80010109L= decodeString("");
    public static String _0X8001010AL= decodeString("");
    public static String _0X8001010BL= decodeString("");
    public static String _0X8001010CL= decodeString("");
    public static String _0X8001010DL= decodeString("");
    public static String _0X8001010EL= decodeString("");
    public static String _0X8001010FL= decodeString("");
    public static String _0X80010110L= decodeString("");
    public static String _0X80010111L= decodeString("");
    public static String _0X80010112L= decodeString("");
    public static String _0X80010113L= decodeString("");
    public static String _0X80010114L= decodeString("");
    public static String _0X80010115L= decodeString("");
    public static String _0X80010116L= decodeString("");
    public static String _0X80010117L= decodeString("");
    public static String _0X80010118L= decodeString("");
    public static String _0X80010119L= decodeString("");
    public static String _0X8001011AL= decodeString("");
    public static String _0X8001011BL= decodeString("");
    public static String _0X8001011CL= decodeString("");
    public static String _0X8001011DL= decodeString("");

    /**
     * These values are created at run time rather than being compile-time constants, and the
     * fields are not final. Other classes that read them therefore see the current, translated
     * value, not a copy inlined when those classes were compiled.
     */
    public static String _0X8001FFFFL= decodeString("");


    /**
     * The JVM initializes a class once per class loader and holds an initialization lock while
     * doing so. All decoding and translation of these fields therefore happen on one thread, and
     * at most once, even when several threads reach the class at the same time.
     */
    public static String _0X80090001L= decodeString("");
    public static String _0X80090002L= decodeString("");
    public static String _0X80090003L= decodeString("");
    public static String _0X80090004L= decodeString("");
    public static String _0X80090005L= decodeString("");
    public static String _0X80090006L= decodeString("");
    public static String _0X80090007L= decodeString("");
    public static String _0X80090008L= decodeString("");
    public static String _0X80090009L= decodeString("");
    public static String _0X8009000AL= decodeString("");
    public static String _0X8009000BL= decodeString("");
    public static String _0X8009000CL= decodeString("");
    public static String _0X8009000DL= decodeString("");
    public static String _0X8009000EL= decodeString("");
    public static String _0X8009000FL= decodeString("");
    public static String _0X80090010L= decodeString("");
/** Error message texts, decoded when the class is loaded. */
    static public String _0X80090011L = decodeString("");
    /**
     * An existing String field can be moved anywhere above the translator field without any effect
     * on its value, because both decoding and the lookup by name are independent of position.
     */
    static public String _0X80090012L = decodeString("");
    static public String _0X80090013L = decodeString("");
    static public String _0X80090014L = decodeString("");
    static public String _0X80090015L = decodeString("");
    static public String _0X80090016L = decodeString("");
    static public String _0X80090017L = decodeString("");
    static public String _0X80090018L = decodeString("");
    static public String _0X80090019L = decodeString("");
    static public String _0X8009001AL = decodeString("");
    static public String _0X8009001BL = decodeString("");
    static public String _0X8009001CL = decodeString("");
    static public String _0X8009001DL = decodeString("");
    static public String _0X8009001EL = decodeString("");
    static public String _0X8009001FL = decodeString("");
    static public String _0X80090020L = decodeString("");
    static public String _0X80090021L = decodeString("");
    static public String _0X800B0001L = decodeString("");
    static public String _0X800B0002L = decodeString("");
    static public String _0X800B0003L = decodeString("");
    static public String _0X800B0004L = decodeString("");
    static public String _0X800B0005L = decodeString("");
    static public String _0X800B0006L = decodeString("");
    static public String _0X800B0007L = decodeString("");
    static public String _0X800B0008L = decodeString("");
    static public String _0X800B0009L = decodeString("");
    static public String _0X800B000AL = decodeString("");
    static public String _0X800B000BL = decodeString("");
    static public String _0X800B0100L = decodeString("");
    static public String _0X800B0101L = decodeString("");
	static public String _0X800B0102L = decodeString("");
    static public String _0X800B0103L = decodeString("");
    static public String _0X800B0104L = decodeString("");
    static public String _0X800B0105L = decodeString("");
    static public String _0X800B0106L = decodeString("");
    static public String _0X800B0107L = decodeString("");
    static public String _0X800B0108L = decodeString("");
    static public String _0X800B0109L = decodeString("");
    static public String _0X800B010AL = decodeString("");
    /**
     * When one of these texts is used as a pattern for translate, a single quote starts a quoted
     * section in MessageFormat. A placeholder after an unpaired apostrophe is printed literally
     * instead of being filled, so a literal apostrophe must be written as two single quotes.
     */
    static public String ADVISE_ON_AND_GAVE_EXCEPTION = decodeString("");
    static public String AFTER_OBJECT_NOT_FOUND = decodeString("");
    static public String ALL_LOCAL_PORTS_ARE_IN_USE = decodeString("");
    static public String ARGUMENT_NOT_COM_OBJECT = decodeString("");
    static public String ARGUMENT_NOT_REMOTE_OBJECT = decodeString("");
    static public String ARRAYS_OF_TYPE_NOT_SUPPORTED = decodeString("");
    static public String ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR =decodeString("");
    static public String ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED = decodeString("");
    static public String ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY = decodeString("");
    static public String ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR= decodeString("");
    static public String ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION= decodeString("");  
    static public String ATTEMPT_TO_CONVERT_DISPATCH_TO = decodeString("");
    static public String ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ = decodeString("");
    static public String ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED= decodeString("");
    static public String ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED = decodeString("");
    static public String ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE = decodeString("");
    static public String ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY = decodeString("");
    static public String ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ = decodeString("");
    static public String ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD = decodeString("");
    static public String ATTEMPT_TO_MARK_CONNECTION_HANDLER= decodeString("");
    static public String ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ= decodeString("");
    static public String ATTEMPT_TO_RELEASE_ALL_TWICE = decodeString("");
    
    static public String ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT = decodeString("");
    
    static public String ATTEMPT_TO_RELEASE_NON_EXISTENT = decodeString("");
    static public String ATTEMPT_TO_RELEASE_TOO_MANY_TIMES = decodeString("");
    static public String ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ = decodeString("");
    static public String ATTEMPT_TO_SET_NATIVE_MODE = decodeString("");
// Static message strings, each set by decoding a string through decodeString.
	public static String ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER = decodeString                 ("");
	/**
	 * When used as patterns, placeholders are numbered from zero. A placeholder whose number is at
	 * or above the count of arguments passed to translate stays in the output as written. For
	 * example, pattern {0} and {1} formatted with only the argument 5 gives 5 and {1}.
	 */
	public static String ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE = decodeString                   ("");
	public static String ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE = decodeString                ("");
	public static String BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED = decodeString                 ("");
	public static String BEFORE_OBJECT_NOT_FOUND = decodeString                                     ("");
	public static String CALL_METHOD_ON_NONEXISTANT_IPID = decodeString                             ("");
	public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC = decodeString           ("");
	public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE = decodeString              ("");
	public static String CANNOT_CONVERT_FROM_COM_VT_TO = decodeString                               ("");
	public static String CANNOT_CREATE_INTERNAL_LOG_FILE = decodeString                             ("");
	public static String CANNOT_CREATE_LOG_FILE = decodeString                                      ("");
	public static String CANNOT_CREATE_VARIANT_FOR = decodeString                                   ("");
	public static String CANNOT_DISPLAY_THIS_OBJECT = decodeString                                  ("");
	public static String CANNOT_FIND_CLASS_TO_BUILD_RETURNED_ARRAY = decodeString                   ("");
	public static String CANNOT_FIND_CONTEXT_FOR_IID = decodeString                                 ("");
	public static String CANNOT_FIND_INTERFACE_DESC_FOR_THUNK = decodeString                       ("");
	public static String CANNOT_FIND_OBJECT_PROXY = decodeString                                    ("");
	public static String CANNOT_FIND_PROXY = decodeString                                           ("");
	public static String CANNOT_FIND_PROXY_EXCEPTION = decodeString                                 ("");
	public static String CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS = decodeString                      ("");
	public static String CANNOT_GET_JVM_VERSION_INFO = decodeString                                 ("");
	public static String CANNOT_GET_LOCAL_HOST = decodeString                                       ("");
	public static String CANNOT_GET_LOCAL_HOST_ADDRESSES = decodeString                             ("");
	public static String CANNOT_HANDLE_COM_TYPE = decodeString                                      ("");
	public static String CANNOT_HANDLE_GETTING_VARIANT_ERROR = decodeString                         ("");
	public static String CANNOT_HANDLE_GETTING_VARIANT_EXCEPTION = decodeString                     ("");
	public static String CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS = decodeString                      ("");
	public static String CANNOT_MAP_MEMID_TO_MEMBER = decodeString                                  ("");
	public static String CANNOT_READ_OBJREFS = decodeString                                         ("");
	public static String CANNOT_READ_OBJREFS_LOG_MESSAGE = decodeString                             ("");
	public static String CANNOT_READ_VT = decodeString                                              ("");
	public static String CANNOT_RECEIVE_CALLS = decodeString                                        ("");
	public static String CANNOT_SEND_WITH = decodeString                                            ("");
	public static String CANNOT_SUBSCRIBE_TO_EVENTS = decodeString                                  ("");
	public static String CANNOT_USE_COM_OBJS = decodeString                                         ("");
	public static String CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED = decodeString                       ("");
	public static String CAN_ONLY_CONVERT_SINGLE_ELEMENT_STR_TO_CHARACTER = decodeString            ("");
	public static String CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO = decodeString                ("");
	public static String COM_INTERFACE_NOT_SUPPORTED = decodeString                                 ("");
	public static String COM_OBJ_REFERENCE_VIA_IID = decodeString                                   ("");
	public static String COM_VERSION_NOT_INITIALIZED = decodeString                                 ("");
	public static String COM_VERSION_NOT_INITIALIZED_IN_RPC = decodeString                          ("");
	public static String CONFIG_BANNER = decodeString                                               ("");
	public static String CONNECTION_LISTENER_REJECTED_CONNECTION = decodeString                     ("");
	public static String CONNECTION_POINT_CONTAINER_NOT_DEFINED = decodeString                      ("");
	public static String COOKIE_NOT_DEFINED = decodeString                                          ("");
	public static String CREATE_INSTANCE_FAILED = decodeString                                      ("");
	public static String CREATE_INSTANCE_EXCEPTION = decodeString                                   ("");
	public static String CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID = decodeString                  ("");
	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND = decodeString                    ("");
	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE = decodeString        ("");
	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2 = decodeString      ("");
	public static String DELIBERATE_EXCEPTION = decodeString                                        ("");
	public static String DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE = decodeString                   ("");
	public static String DO_NOT_KNOW_HOW_TO_MARSHAL = decodeString                                  ("");
	public static String DOMAIN_USER_PASSWORD_INCORRECT = decodeString                              ("");
	public static String ELEMENT_IN_DATE_ARRAY_IS_NULL = decodeString                               ("");
	public static String ERROR_ACTIVATING = decodeString                                            ("");
	public static String ERROR_ATTEMPTING_TO_REM_ADD_REF = decodeString                             ("");
	public static String ERROR_CALLING_INITIALIZE_COM = decodeString                                ("");
	public static String ERROR_CLOSING_ALL_CONNECTIONS = decodeString                               ("");
	public static String ERROR_GETTING_PARAMETERS = decodeString                                    ("");
	public static String ERROR_INITIALISING_NATIVE_AUTH_SERVICES = decodeString                     ("");
	public static String ERROR_PERFORMING_INITIAL_COMPLEX_PING = decodeString                       ("");
	public static String ERROR_PERFORMING_SIMPLE_PING = decodeString                                ("");
	public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = decodeString                    ("");
// Static message constants whose values are produced when the class loads.


    public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = 
		decodeString("");
    
    /**
     * MessageFormat treats an unbalanced brace in a pattern as an IllegalArgumentException.
     * translate(String, Object) retries once after a failure, but a pattern error recurs on the
     * retry and propagates to the caller.
     */
    public static String ERROR_RELEASING_ALL_OBJ_REFS = 
		decodeString("");
    
    public static String ERROR_RELEASING_BATCHED_OBJ_REFS = 
		decodeString("");
    
    public static String ERROR_USING_INTROSPECTION_ON = 
		decodeString("");
    
    public static String EXCEPTION_INVOKING_MEMBER = 
		decodeString("");
    
    public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = 
		decodeString("");
    
    public static String EXCEPTION_START_OXID_RESOLVER = 
		decodeString("");
    
    public static String EXPECTED_ACCEPTANCE_BUT_GOT = 
		decodeString("");
    
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = 
		decodeString("");
    
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = 
		decodeString("");
    
    public static String EXPECTED_BIND_BUT_GOT = 
		decodeString("");
    
    public static String EXPECTED_BIND_ACK_BUT_GOT = 
		decodeString("");
    
    public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = 
		decodeString("");
    
    public static String EXPECTED_REQUEST_BUT_GOT = 
		decodeString("");
    
    public static String EXPECTED_RESPONSE_BUT_GOT = 
		decodeString("");
    
    public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = 
		decodeString("");
    
    public static String FAILED_TO_CONNECT_TO_HOST = 
		decodeString("");
    
    public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = 
		decodeString("");
    
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = 
		decodeString("");
    
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = 
		decodeString("");
    
    public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = 
		decodeString("");
    
    public static String FAILED_TO_RELEASE = 
		decodeString("");
    
    public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = 
		decodeString("");
    
    public static String FIND_CONNECTION_POINT_FAILED_ON = 
		decodeString("");
    
    public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = 
		decodeString("");
    
    public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = 
		decodeString("");
    
    public static String HOST_NAME_AND_PORT_NUMBER_MISSING = 
		decodeString("");
    
    public static String HOST_UNRECOGNIZED = 
		decodeString("");
    
    public static String ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = 
		decodeString("");
    
    public static String ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = 
		decodeString("");
    
    public static String ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = 
		decodeString("");
    
    public static String IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = 
		decodeString("");
    
    public static String IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = 
		decodeString("");
    
    public static String IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID = 
		decodeString("");
    
    public static String IDISPATCH_INVOKE_ERROR_IN_RESPONSE = 
		decodeString("");
    
    public static String IDISPATCH_INVOKE_FOR_AN_EVENT = 
		decodeString("");
    
    public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = 
		decodeString("");
    
    public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = 
		decodeString("");
    
    public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = 
		decodeString("");
    
    public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = 
		decodeString("");
    
    public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = 
		decodeString("");
    
    public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = 
		decodeString("");
    
    public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = 
		decodeString("");
    
    public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = 
		decodeString("");
    
    public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = 
		decodeString("");
    
    public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = 
		decodeString("");
    
    public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = 
		decodeString("");
    
    public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = 
		decodeString("");
    
    public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = 
		decodeString("");
    
    public static String INITIALIZE_FAILED = 
		decodeString("");
    
    public static String INITIALIZING_AUTH_EXCEPTION = 
		decodeString("");
    
    public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = 
		decodeString("");
    
    public static String INTERFACE_DESC_EXCEPTION = 
		decodeString("");
    
    public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = 
		decodeString("");
    
    public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = 
		decodeString("");
    
    public static String INTERFACE_DESC_INTERNAL_ERROR = 
		decodeString("");
    
    public static String INTERFACE_IS_NULL = 
		decodeString("");
    
    public static String INTERFACE_NOT_SUPPORTED = 
		decodeString("");


  /**
   * Fields that are used as format patterns and fields that are shown as they stand are handled
   * the same way by the pass. Whether a text gets placeholders filled depends only on whether the
   * caller passes it through a translate overload.
   */
  public static String INTERNAL_ERROR_ON = decodeString("");
  public static String INTERNAL_VERSION = decodeString("");
  public static String INVALID_LICENSE = decodeString("");
  public static String INVALID_NAME = decodeString("");
  public static String INVALID_RESPONSE_TO_NEGOTIATE_REQUEST = decodeString("");
  public static String INVALID_USE_OF_NULL_AUTH = decodeString("");
  public static String INVOKE = decodeString("");
  public static String INVOKING_METHOD_ON_OBJECT_OF_TYPE = decodeString("");
  public static String IO_EXCEPTION_READING_FROM_SOCKET = decodeString("");
  public static String IS = decodeString("");
  public static String JAVA_CLASS_NOT_SPECIFIED = decodeString("");
  public static String KEY_CANNOT_BE_SPECIFIED = decodeString("");
  public static String LICENSE = decodeString("");
  public static String LOG_IMMEDIATELY_INVALID_LOG_LEVEL = decodeString("");
  public static String MARSHALLER_CANNOT_GET_FIELD = decodeString("");
  public static String MARSHALLER_CANNOT_SET_FIELD = decodeString("");
  public static String MARSHALLER_CANNOT_SET_VALUE = decodeString("");
  public static String METHOD_CANNOT_USE_IN_DCOM_MODE = decodeString("");
  public static String MISMATCH_GETTING_VT = decodeString("");
  public static String MISMATCH_GETTING_VT_VARIANT = decodeString("");
  public static String MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED = decodeString("");
  public static String NATIVE_OBJECT_REF_VIA_IID = decodeString("");
  public static String NBT_SESSION_REQUEST_FAILED = decodeString("");
  public static String NEGOTIATE_REQUEST_FAILED = decodeString("");
  public static String NO_AUTHENTICATION = decodeString("");
  public static String NON_DISPATCH_METHOD_INVOKED = decodeString("");
  public static String NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER = decodeString("");
  public static String NO_PPCP_IN_RESPONSE = decodeString("");
  public static String NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS = decodeString("");
  public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT = decodeString("");
  public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT = decodeString("");
  public static String NO_QI_RESULT = decodeString("");
  public static String NO_QI_RESULTS_IN_RESPONSE = decodeString("");
  public static String NO_SUCH_METHOD = decodeString("");
  public static String NO_SUCH_PROPERTY = decodeString("");
  public static String NOT_ENOUGH_DATA_IN_PDU = decodeString("");
  public static String OBJECT_EXPORTER_IPID_IS = decodeString("");
  public static String OBJECT_IS_NOT_REMOTE_OBJECT = decodeString("");
  public static String OBJECT_NOT_FOUND = decodeString("");
  public static String OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT = decodeString("");
  public static String OBJ_REF_MEOW_NOT_FOUND = decodeString("");
  public static String OBJREF_SIG_NOT_FOUND = decodeString("");
  public static String PARAMETER_IS_NULL = decodeString("");
  public static String PARAMETER_MUST_BE_ONE_ELEMENT_ARRAY = decodeString("");
  public static String PARAMETER_MUST_BE_SINGLE_ELEMENT_ARRAY = decodeString("");
  public static String PARAMETER_NOT_A_NUMBER = decodeString("");
  public static String PARAMETER_SHOULD_NOT_BE_NULL = decodeString("");
  public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED = decodeString("");
  public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED_WITH_VT = decodeString("");
  public static String PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER = decodeString("");
  public static String PDU_HEADER_LARGER_THAN_BODY = decodeString("");
  public static String PING_CHECKER_HAS_DIED = decodeString("");
  public static String PRODUCT_NAME = decodeString("");
  public static String PRODUCT_VERSION_IS = decodeString("");
  public static String PROXY_NOT_FOUND_OR_NOT_CREATED = decodeString("");
  public static String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID = decodeString("");
  public static String RECEIVED_A_REQUEST_WITH_NO_IPID = decodeString("");
  public static String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD = decodeString("");
  public static String RECEIVED_ON = decodeString("");
  public static String REDUCED_LOGGING = decodeString("");
  public static String RELEASER_GOT_EXCEPTION = decodeString("");
  public static String REM_OBJECT_EXPORTER_TO_STRING = decodeString("");
  public static String REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER = decodeString("");
  public static String REM_OXID_RESOLVER_TO_STRING = decodeString("");
  public static String REQUEST_HANDLER_THREAD_CREATED_FOR_CID = decodeString("");
  public static String REQUEST_RECEIVED_FOR_UNKNOWN_OXID = decodeString("");
  public static String REQUEST_RECEIVED_ON_UNKNOWN_SET = decodeString("");
  public static String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT = decodeString("");
  public static String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID = decodeString("");
  public static String RESPONSE_LENGTH_WAS_NOT_ONE = decodeString("");
  public static String RESPONSE_STATUS_NOT_OK = decodeString("");
  public static String RPC_BIND_ERROR = decodeString("");
    /**
     * Because these are mutable public statics, code elsewhere may assign new values after
     * initialization. The translation pass runs only once, in the static block, so such a later
     * assignment is never translated.
     */
    public static String RPC_BIND_PROTOCOL_ERROR = decodeString("");
    public static String RPC_CONNECTION_HANDLER_SEND_FAILED = decodeString("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = decodeString("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = decodeString("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = decodeString("");
    public static String RPC_EXPECTED_BIND_BUT_GOT = decodeString("");
    public static String RPC_FAULT_RECEIVED = decodeString("");
    public static String RPC_PROTOCOL_ERROR = decodeString("");
    public static String SANITY_CHECK_ON_AUTH_TYPE_FAILED = decodeString("");
    public static String SECURITY_EXCEPTION_OPENING_SOCKET = decodeString("");
    public static String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = decodeString("");
    public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decodeString("");
    public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = decodeString("");
    public static String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = decodeString("");
    public static String STRUCTURE_NULL_ON_SECOND_PASS = decodeString("");
    public static String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = decodeString("");
    public static String TERMINATING_WITH_EXCEPTION = decodeString("");
    public static String THREW_NULL_POINTER_EXCEPTION = decodeString("");
    public static String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = decodeString("");
    public static String TKIND_NOT_SUPPORTED = decodeString("");
    public static String TOO_MANY_DIMENSIONS = decodeString("");
    public static String TOO_MANY_SECURITY_BINDINGS = decodeString("");
    public static String TOO_MANY_STRING_BINDINGS = decodeString("");
    public static String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = decodeString("");
    public static String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = decodeString("");
    public static String UNABLE_TO_CREATE_LOG_FILE = decodeString("");
    public static String UNABLE_TO_ESTABLISH_PURE_AUTH = decodeString("");
    public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION = decodeString("");
    public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = decodeString("");
    public static String UNABLE_TO_RECEIVE_CALLS = decodeString("");
    public static String UNADVISE_ON_AND_GAVE_ERROR = decodeString("");
    public static String UNCLAIMED_POINTER_IDS = decodeString("");
    public static String UNEXPECTED = decodeString("");
    public static String UNEXPECTED_ERROR_AT_STAGE = decodeString("");
    public static String UNEXPECTED_ERROR_INVOKING = decodeString("");
    public static String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = decodeString("");
    public static String UNEXPECTED_INVOKING = decodeString("");
    public static String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = decodeString("");
    public static String UNEXPECTED_USING = decodeString("");
    public static String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = decodeString("");
    public static String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = decodeString("");
    public static String UNIMPLEMENTED = decodeString("");
    public static String UNIMPLEMENTED_INVOCATION = decodeString("");
    public static String UNKNOWN_ALIGNMENT_FOR = decodeString("");
    public static String UNKNOWN_COM_INTERFACE = decodeString("");
    public static String UNKNOWN_STRUCT_CLASS = decodeString("");
    public static String UNKNOWN_STRUCT_UUID = decodeString("");
    public static String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = decodeString("");
    public static String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = decodeString("");
    public static String VARIANT_NOT_SUPPORTED = decodeString("");
    public static String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = decodeString("");
    public static String WRAPPER_AROUND = decodeString("");
    /**
     * This must stay the last String field before translator and the static block. Any String
     * field declared after the static block would be initialized after the pass had run, so it
     * would keep its untranslated text.
     */
    public static String EXECUTOR_UNEXPECTED_ERROR = decodeString("");
    /**
     * translator is obtained from Manager.get with the two class fields as arguments, and each
     * ternary calls loadClass on a decoded class name only when its field is null. A null result
     * passes the cast and makes the static block skip translation, so every field keeps its
     * decoded text.
     */
    private static Translate translator = (Translate) Manager.get( (ErrorMessages.resourceClass == null) ? (ErrorMessages.resourceClass = loadClass(decodeString(""))) : ErrorMessages.resourceClass,
                                                                   (ErrorMessages.managerClass == null) ? (ErrorMessages.managerClass = loadClass(decodeString(""))) : ErrorMessages.managerClass );

    
    /**
     * This block runs after every initializer above it, in text order. It therefore sees all
     * message fields holding their decoded texts and translator already assigned.
     */
    static
    {
        // Without this test, a null translator would fail at the first textOf call with a
        // NullPointerException. That would surface as the RuntimeException below and fail class
        // initialization, instead of simply leaving the fields untranslated.
        if (translator != null)
        {
            try
            {
                // resourceClass is normally ErrorMessages.class here. getDeclaredFields then
                // returns every field declared in this class, public or private, including
                // resourceClass, managerClass and translator themselves, but none inherited from
                // Object.
                Field[] fields = ((resourceClass == null) ? (resourceClass = loadClass(decodeString(""))) : resourceClass).getDeclaredFields();
                // index starts at the first field and is advanced only after a field has been
                // handled, so the bounds check always compares the index of the next unhandled
                // field with fields.length.
                int index = 0;
                boolean checkBounds;
                // Dispatch.controlFlag only decides whether the first pass through the loop checks
                // the bound or goes straight to fields[0]. With a non-empty array, both paths
                // visit the same fields in the same order. With an empty array, the unchecked
                // start would throw ArrayIndexOutOfBoundsException, which the catch turns into a
                // RuntimeException.
                if (Dispatch.controlFlag)
                {
                    checkBounds = false;
                }
                else
                {
                    checkBounds = true;
                }
                // The loop alternates between two steps chosen by checkBounds: a check step that
                // ends the loop once index reaches fields.length, and a work step that handles
                // fields[index]. With three fields it runs check 0, work 0, check 1, work 1, check
                // 2, work 2, then check 3 breaks, so each field is handled exactly once.
                while (true)
                {
                    // A check step never reads the array, so it is the only place where the loop
                    // can end normally.
                    if (checkBounds)
                    {
                        if (index >= fields.length)
                        {
                            break;
                        }
                        // Clearing the flag makes the next iteration a work step on the same index
                        // that was just checked.
                        checkBounds = false;
                    }
                    else
                    {
                        // getName returns the bare field name without any class prefix, and that
                        // exact text is the key passed to textOf.
                        String key = fields[index].getName();
                        // get(null) reads the static value. For resourceClass, managerClass and
                        // translator the value is not a String, so they pass through unchanged.
                        Object value = fields[index].get(null);
                        // instanceof is false for null, so a String field that holds null is
                        // skipped and never passed to textOf.
                        if (value instanceof String)
                        {
                            // The field is replaced in place with whatever textOf returns for this
                            // key and current text. If textOf returns null, the field becomes
                            // null, and any later translate call using it as a pattern fails
                            // inside MessageFormat.
                            fields[index].set( null,
                                               translator.textOf(key, (String) value) );
                        }
                        // The index advances before the flag is set again, so the next check step
                        // tests the following field against the array length.
                        index++;
                        checkBounds = true;
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure is rethrown with the original exception's string appended, for
                // example an IllegalAccessException from set, a ClassCastException or an exception
                // from textOf. Because this happens in a static initializer, the JVM wraps it in
                // ExceptionInInitializerError, and later uses of the class fail with
                // NoClassDefFoundError.
                throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e);
            }
        }
    }
    
    /**
     * Formats a pattern with one argument and falls back once with an empty-string argument when
     * the first attempt throws. A null pattern or a malformed one fails again on the retry, and
     * that exception propagates to the caller.
     */
    public static String translate(String source, Object replace)
    {
        try
        {
          // Because replace has static type Object, Java wraps it as a single-element argument
          // array. Even an Object[] passed here fills only {0}, printed as the array object
          // itself. A null replace fills {0} with the text null.
          return MessageFormat.format(source, replace);
        }
        catch (Exception e)
        {
          // The retry covers an argument that a typed placeholder cannot take, such as a String
          // given to {0,number}. Formatting with a String argument then succeeds only if the
          // pattern itself is well formed.
          return MessageFormat.format(source, new String(""));
        }
    }
    
    /**
     * Formats a pattern whose {0} receives the boolean. This overload does not catch exceptions,
     * so a bad pattern throws IllegalArgumentException to the caller.
     */
    public static String translate(String source, boolean replace)
    {
      // The boolean is boxed, and a plain {0} prints it through toString as true or false.
      return MessageFormat.format(source, new Boolean(replace));
    }
    
    /**
     * Formats a pattern with one int. No exception is caught, so a malformed pattern reaches the
     * caller.
     */
    public static String translate( String key,
                                    int brace1 )
    {
        // A plain {0} formats the Integer with the default locale's number format. Under a US
        // English locale, 1234 therefore appears as 1,234 rather than 1234. Use {0,number,#} in
        // the pattern for digits without grouping.
        return MessageFormat.format(key, new Integer(brace1));
    }
    
    /**
     * Formats a pattern with two ints bound by position, whatever order the placeholders appear in
     * the pattern.
     */
    public static String translate( String key,
                                    int brace1,
                                    int brace2 )
    {
        // brace1 fills {0} and brace2 fills {1}. With pattern {1} of {0}, the arguments 3 and 7
        // give 7 of 3.
        return MessageFormat.format( key, new Integer(brace1), new Integer(brace2) );
    }
    
    /**
     * Formats a pattern with two objects bound by position, with no fallback when formatting
     * fails.
     */
    public static String translate( String key,
                                    Object brace1,
                                    Object brace2  )
    {
        // brace1 fills {0} and brace2 fills {1}. A null argument is printed as the text null, and
        // a pattern that uses {2} or higher keeps that placeholder as written.
        return MessageFormat.format( key, brace1, brace2 );
    }
    
    /**
     * Formats a pattern with any number of arguments supplied as an array. Unlike
     * translate(String, Object), this overload does not retry on failure.
     */
    public static String translate( String key,
                                    Object[] braces)
    {
        // The array is passed through as the argument array itself, so braces[i] fills {i}. An
        // array of length two with a pattern using {0} through {2} leaves {2} as written.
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
        // Only ClassNotFoundException is converted here. Other failures from Class.forName, such
        // as errors raised while the named class initializes, pass through unchanged.
        try
        {
            // Class.forName with one argument uses the class loader of this class and initializes
            // the named class before returning it.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Only the message of the original exception is kept, and it is not attached as a
            // cause. Because the Error is unchecked, the field initializers can call this method
            // without a try/catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     *  Decodes an encoded string literal by XOR-ing each character with a
     *  repeating five-value key.
     */
    private static String decodeString(String encoded)
    {
        // toCharArray returns a new array, so changing chars in place leaves the input String
        // untouched. A null argument throws NullPointerException here.
        char[] chars = encoded.toCharArray();
        // Each character is transformed on its own, with nothing added or removed, so the result
        // has exactly the input's length.
        int length = chars.length;
        // The transformation depends only on each character's position and value, never on
        // neighbouring characters.
        for (int index = 0; index < length; index++)
        {
            char current = chars[index];
            int keyValue;
            // index % 5 selects one of five key values in turn, so positions 0, 5 and 10 share one
            // key value, and positions 2, 7 and 12 share another.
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
            // XOR is its own inverse, so running decodeString on its own output returns the
            // original text. Every key value is below 128, so only the low seven bits of a
            // character can change, and the upper bits pass through unchanged.
            chars[index] = (char) (current ^ keyValue);
        }
        // A new String is built from the changed array on every call, so the result is never a
        // shared literal instance.
        return new String(chars);
    }

}
