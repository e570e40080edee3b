package com.lantelio.jintegra;

/**
 * Marks a runtime component whose start is gated by the license check.
 */
interface LicensedComponent
{
}
