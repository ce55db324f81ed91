/*
 * Checked exception type that carries no message or fields of its own.
 */
package com.talrovel.accuroam.core.service;

public class ServiceFailureException extends Exception {}
