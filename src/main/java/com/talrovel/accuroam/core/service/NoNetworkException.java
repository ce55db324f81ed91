package com.talrovel.accuroam.core.service;

/**
 * Checked exception with no message constructor; thrown when no network is available to carry a
 * request.
 */
public class NoNetworkException extends Exception {}
