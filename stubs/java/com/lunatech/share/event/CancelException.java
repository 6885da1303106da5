/*
 * Stand-in for the host editor's plug-in API: thrown when the user cancels a dialog.
 */
package com.lunatech.share.event;

public class CancelException extends Exception {
}
