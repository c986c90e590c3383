/*
 * Severity levels passed as the first argument of each log call.
 */
package com.lormelix.enums;

public enum LogType {
	INFO,
	DEBUG,
	WARN,
	ERROR
}
