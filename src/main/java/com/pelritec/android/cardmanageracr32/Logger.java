/*
 * Static logging hooks with empty bodies, so every call does nothing.
 */
package com.pelritec.android.cardmanageracr32;

public class Logger
{

	static void LogStart()
	{
	}
	
	/**
	 * The text is discarded; nothing is stored or printed.
	 */
	static void Log(String txt)
	{
	}

}
