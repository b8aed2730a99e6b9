/*
 * Holds the details of an online session: VPN host and port, authentication server and user.
 */
package com.garvira.sportal.entry;

public class SPOnlineInfo
{
	public String vpn_host 		= "";							// VPN服务器
	public int vpn_port 		= 0;							// VPN服务器端口
	public String auth_server 	= "";							// 认证服务器
	public int uid 				= 0;							// 用户ID
	public String username 		= "";							// 用户名
}
