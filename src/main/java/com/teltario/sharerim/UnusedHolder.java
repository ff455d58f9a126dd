/*
 * Declares a public final class that has no members.
 */
package com.teltario.sharerim;

public final class UnusedHolder
{
}
