package com.adventnet.me.opmanager.service.tpiservice.i18n;

/**
 * Gives the ticketing service the text of a message key in the product's language.
 */
public interface I18NUtil
{
	String getString(Object key);
}
