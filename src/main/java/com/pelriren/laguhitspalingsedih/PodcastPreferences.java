package com.pelriren.laguhitspalingsedih;

import android.content.Context;

/**
 * The player preferences; no preference key is known, so the player type is always STREAM.
 */
final class PodcastPreferences
{
	static PlayerType getPlayerType( Context context )
	{
		return PlayerType.STREAM;
	}
}
