/*
 * Eight states as enum constants; declaration order fixes each ordinal.
 */
package org.ixveria.engine.metadata;

public enum MaestroState {
	WAITING,
	INITIALIZED,
	RUNNING,
	COMPLETE,
	COMPLETE_OVERRIDE,
	SKIPPED,
	FAILED,
	TERMINATED
}
