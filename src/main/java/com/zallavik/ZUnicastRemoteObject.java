/*
 * Base class for the objects a ZLocalService can hold and dispatch calls to.
 */
package com.zallavik;

public class ZUnicastRemoteObject implements ZRemote {
}
