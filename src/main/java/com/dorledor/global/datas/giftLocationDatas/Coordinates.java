package com.dorledor.global.datas.giftLocationDatas;

/**
 * Declares no members, so an instance carries no data.
 */
public class Coordinates {

}
