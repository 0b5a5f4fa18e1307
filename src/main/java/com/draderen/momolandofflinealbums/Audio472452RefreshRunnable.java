/*
 * Shows the owner's track-info dialog for one item with only its title and description: dialog 3
 * is removed and pending track info cancelled, artist, album, genre and comment are blanked, then
 * dialog 2 appears.
 */
package com.draderen.momolandofflinealbums;

final class Audio472452RefreshRunnable
  implements Runnable
{
  final Audio472452 owner;
  final AudioItem item;
  
  Audio472452RefreshRunnable(Audio472452 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelTrackInfo();
    owner.updateControls();
    owner.dialogTitle = item.title;
    owner.dialogArtist = "";
    owner.dialogAlbum = "";
    owner.dialogGenre = "";
    owner.dialogComment = "";
    owner.dialogDescription = item.description;
    owner.applyAudioInfo();
    owner.showTrackInfo = true;
    owner.showDialog(2);
  }
}
