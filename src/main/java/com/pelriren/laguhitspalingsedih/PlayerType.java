package com.pelriren.laguhitspalingsedih;

/**
 * How a screen's tracks are played; only streaming through AudioService exists.
 */
public enum PlayerType
{
	STREAM
}
