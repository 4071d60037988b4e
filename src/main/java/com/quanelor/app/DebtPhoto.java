package com.quanelor.app;

/** 借条 / 欠条照片：与礼金照片同一套文件管理（拷贝、缩放解码、预览、删除）。 */
public class DebtPhoto extends GiftPhoto {
}
