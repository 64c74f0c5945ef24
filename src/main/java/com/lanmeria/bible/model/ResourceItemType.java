/*
 * Lists the kinds of resource item, each with a fixed integer code from intValue, numbered 0 to 20
 * in declaration order.
 */
package com.lanmeria.bible.model;

public enum ResourceItemType {

    ResourceItemTypeUnknown(0),
    ResourceItemTypeArticle(1),
    ResourceItemTypeStudyNote(2),
    ResourceItemTypeIntroduction(3),
    ResourceItemTypeQuestion(4),
    ResourceItemTypeImage(5),
    ResourceItemTypeMap(6),
    ResourceItemTypeChart(7),
    ResourceItemTypeFile(8),
    ResourceItemTypeFolder(9),
    ResourceItemTypeFolderSortAlphabetical(10),
    ResourceItemTypeFolderSortBible(11),
    ResourceItemTypeLink(12),
    ResourceItemTypeReference(13),
    ResourceItemTypeVideo(14),
    ResourceItemTypeInteractive(15),
    ResourceItemTypeTimeline(16),
    ResourceItemTypeSpecialFlag(17),
    ResourceItemTypeFolderSortCalendar(18),
    ResourceItemTypeHighlight(19),
    ResourceItemTypeFolderDevo(20);

    /**
     * intValue reports this explicit code rather than ordinal(), so reordering the constants does
     * not change it.
     */
    private final int id;
    ResourceItemType(int id) { this.id = id; }
    public int intValue() { return id; }

}
