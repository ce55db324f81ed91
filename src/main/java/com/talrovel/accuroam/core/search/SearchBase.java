/*
 * Empty abstract class that declares no fields or methods.
 */
package com.talrovel.accuroam.core.search;

public abstract class SearchBase {
}
