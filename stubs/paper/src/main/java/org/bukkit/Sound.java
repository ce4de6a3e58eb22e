// Stand-in for Bukkit's org.bukkit.Sound (the names the plug-in plays).
package org.bukkit;

public enum Sound {
    UI_CARTOGRAPHY_TABLE_TAKE_RESULT, ITEM_BOOK_PAGE_TURN, UI_TOAST_CHALLENGE_COMPLETE, ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO
}
