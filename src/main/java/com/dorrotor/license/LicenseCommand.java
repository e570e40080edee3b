package com.dorrotor.license;

/**
 * Marks the classes of the license package that may read and change the
 * license data (see SecureVector).
 */
interface LicenseCommand
{
}
