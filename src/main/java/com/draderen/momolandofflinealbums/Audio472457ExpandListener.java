package com.draderen.momolandofflinealbums;

/**
 * Callback that fills the owner's info fields for one AudioItem and then shows dialog 2.
 */
final class Audio472457ExpandListener implements ExpandListener
{
    
    Audio472457ExpandListener(Audio472457 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onExpandResult(ExpandResult result)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.cancelTrackInfo();

        owner.itemTitle = item.title;
        // A null result blanks the info fields, so the dialog never shows values left over from
        // an earlier item.
        if(result != null)
        {
            owner.infoArtist = result.artist;
            owner.infoAlbum = result.album;
            owner.infoGenre = result.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // infoExtra is always cleared, whether or not a result arrived.
        owner.infoExtra = "";
        owner.itemSubtitle = item.description;
        owner.applyAudioInfo();
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        owner.infoDialogPending = true;
        owner.updateControls();
        owner.showDialog(2);
    }

    final Audio472457 owner;
    final AudioItem item;
}
