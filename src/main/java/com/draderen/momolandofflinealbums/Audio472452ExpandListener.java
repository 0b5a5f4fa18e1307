/*
 * Loads an expand result into the owner activity's track-info dialog. After dialog 3 is removed
 * and pending track info cancelled, the item gives title and description, and the result gives
 * artist, album and genre, or empty strings when null, before dialog 2 is shown.
 */
package com.draderen.momolandofflinealbums;

final class Audio472452ExpandListener
  implements ExpandListener
{
  final Audio472452 owner;
  final AudioItem item;
  
  Audio472452ExpandListener(Audio472452 activity, AudioItem audioItem)
  {
    owner = activity;item = audioItem;
  }
  
  @Override
  public final void onExpandResult(ExpandResult result) {
    owner.removeDialog(3);
    owner.cancelTrackInfo();
    owner.dialogTitle = item.title;
    if (result != null) {
      owner.dialogArtist = result.artist;
      owner.dialogAlbum = result.album;
      owner.dialogGenre = result.genre;
    } else {
      owner.dialogArtist = "";
      owner.dialogAlbum = "";
      owner.dialogGenre = "";
    }
    owner.dialogComment = "";
    owner.dialogDescription = item.description;
    owner.applyAudioInfo();
    owner.showTrackInfo = true;
    owner.updateControls();
    owner.showDialog(2);
  }
}
