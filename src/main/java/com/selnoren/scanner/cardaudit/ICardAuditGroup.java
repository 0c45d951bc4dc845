/*
 * Engine interface that adds a constant for the telephone group key.
 */
package com.selnoren.scanner.cardaudit;

import com.selnoren.scanner.engine.IEngine;

public interface ICardAuditGroup extends IEngine {
	public final String GROUP_TEL = "tel";
}
