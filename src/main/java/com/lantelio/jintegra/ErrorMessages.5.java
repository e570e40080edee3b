package com.lantelio.jintegra;

/**
   Holds encoded message strings, decoded once when the class is initialized.
 */
class ErrorMessages
{
	static Class resourceClass;

    public static String constantString1770 = decodeString("");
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
}
