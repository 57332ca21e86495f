/*
 * A Runnable that fills Audio331048's track-info fields from the AudioItem alone, with no tag
 * lookup, then shows dialog 2. resetTrackInfo runs before the fields are set and
 * scrollTrackInfoToTop before the dialog opens, with showingTrackInfo set just before showDialog,
 * in the same order as TrackTagsCallback.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

final class ShowTrackInfoWithoutTagsTask implements Runnable {
  final Audio331048 owner;
  final AudioItem item;


  ShowTrackInfoWithoutTagsTask(Audio331048 audio, AudioItem localItem)
  {
    this.owner = audio;
    this.item = localItem;
  }

  @Override
  public final void run() {

    // Shows the item's own title and description with every metadata field blank.
    this.owner.removeDialog(3);
    Audio331048.resetTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio331048.scrollTrackInfoToTop(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);

  }
}
