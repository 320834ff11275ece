/*
 * Holds a single value, so every PLAYER_TYPE extra carries ordinal 0.
 */
package com.elravia.super_musc_hazina80;

/**
 * How AudioService plays its tracks; the PLAYER_TYPE intent extras carry the ordinal.
 */
public enum PlayerType {
	STREAM
}
