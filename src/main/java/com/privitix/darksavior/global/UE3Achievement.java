/*
 * Holds one achievement's text, point value, secrecy, online and offline earned flags and the date
 * it was earned, as public mutable fields with zero or blank defaults.
 */
package com.privitix.darksavior.global;

class UE3Achievement
{
	public int Id = 0;
	public String Name = "";
	public String Description = "";
	public String HowTo = "";
	public int MonthEarned = 0;
	public int DayEarned = 0;
	public int YearEarned = 0;
	public int DayOfWeekEarned = 0;
	public int Points = 0;
	public boolean IsSecret = false;
	public boolean WasAchievedOnline = false;
	public boolean WasAchievedOffline = false;
}
