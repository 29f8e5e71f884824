/*
 * Holds home-screen content in public static fields, so all code in the process reads and writes
 * one shared copy. The two lists and the map start empty. The playlist and techclinic items stay
 * null until something assigns them.
 */
package com.dorledor.global.datas;

import com.dorledor.global.models.PromotionItem;
import com.dorledor.global.models.SpecialItem;
import com.dorledor.global.models.TechclinicItem;
import com.dorledor.global.models.YoutubePlaylistItem;
import com.dorledor.global.models.YoutubeVideoItem;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragmentData {
    public static ArrayList<SpecialItem> specialItems = new ArrayList<>();
    public static HashMap<String, PromotionItem> promotionItems = new HashMap<>();
    public static ArrayList<YoutubeVideoItem> youtubeVideoItems = new ArrayList<>();
    public static YoutubePlaylistItem youtubePlaylistItem;
    public static TechclinicItem techclinicItem;
}
