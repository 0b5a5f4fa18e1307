package com.draderen.momolandofflinealbums;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio472457ToastRunnable
    implements Runnable
{
    
    Audio472457ToastRunnable(Audio472457 audio472457)
    {
        owner = audio472457;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio472457 owner;
}
