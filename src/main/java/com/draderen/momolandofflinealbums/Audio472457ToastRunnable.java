/*
 * Removes dialog 3 and shows a long toast telling the user that track info could not be fetched.
 */
package com.draderen.momolandofflinealbums;

import android.widget.Toast;

final class Audio472457ToastRunnable
    implements Runnable
{
    
    Audio472457ToastRunnable(Audio472457 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio472457 owner;
}
