/*
 * Checked exception without a message that subtractBox throws when box lies wholly inside master.
 */
package com.talrovel.client.utils;

public class BoundsMismatchException extends Exception {
}
