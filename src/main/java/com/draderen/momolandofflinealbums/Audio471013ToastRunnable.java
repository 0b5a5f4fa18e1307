/*
 * Failure handler run by itemFetched for a null lookup result: it closes dialog 3 and shows a long
 * toast.
 */
package com.draderen.momolandofflinealbums;

import android.widget.Toast;

final class Audio471013ToastRunnable
  implements Runnable
{
  final Audio471013 owner;
  
  Audio471013ToastRunnable(Audio471013 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
