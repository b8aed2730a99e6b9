/*
 * Names a service group by id, with a count of its records.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

public class SPServiceGroupInfo implements Serializable
{
	private static final long serialVersionUID = -5565524112739617064L;
	
	public int id = 0;
	public String name = "";		// 名称
	public int count = 0;			// 记录数
	
	public SPServiceGroupInfo()
	{
	}
	
}
