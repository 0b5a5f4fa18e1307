package com.draderen.momolandofflinealbums;

/**
 * Callback that fills the owner's info fields for one AudioItem and then shows dialog 2.
 */
final class Audio472457ExpandListener implements ExpandListener
{
    
    Audio472457ExpandListener(Audio472457 audio472457, AudioItem audioitem)
    {
        owner = audio472457;
        item = audioitem;
    }

    @Override
    public final void onExpandResult(ExpandResult expandresponse)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.cancelTrackInfo();

        owner.itemTitle = item.title;
        // A null response blanks the info fields, so the dialog never shows values left over from
        // an earlier item.
        if(expandresponse != null)
        {
            owner.infoName = expandresponse.artist;
            owner.infoDescription = expandresponse.album;
            owner.infoDetails = expandresponse.genre;
        } else
        {
            owner.infoName = "";
            owner.infoDescription = "";
            owner.infoDetails = "";
        }
        // infoExtra is always cleared, whether or not a response arrived.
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
