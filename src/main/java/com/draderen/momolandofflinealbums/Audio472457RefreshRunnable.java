/*
 * Clears dialog 3 and any pending track info, then fills the activity's info fields from the item
 * alone with artist, album, genre and extra blank, and shows dialog 2.
 */
package com.draderen.momolandofflinealbums;

final class Audio472457RefreshRunnable implements Runnable
{
    
    Audio472457RefreshRunnable(Audio472457 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfo();
        // updateControls runs before the fields are set here.
        owner.updateControls();
        owner.itemTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoExtra = "";
        owner.itemSubtitle = item.description;
        owner.applyAudioInfo();
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }

    final Audio472457 owner;
    final AudioItem item;
}
