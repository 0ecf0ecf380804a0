/*
 * Holds a counter's name, numeric id and rollup type; defaults are empty strings and id -1.
 */
package com.calvodex.opmanager.vservers.util;

public class VICounterInfo
{
	public String name, rollupType;
	public int id;

	public VICounterInfo()
	{
		this.name = "";
		this.id = -1;
		this.rollupType = "";
	}

	public String toString()
	{
		return this.name+"#"+this.id;
	}
}
