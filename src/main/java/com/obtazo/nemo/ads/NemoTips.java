/*
 * Empty marker type that NemoTipsDelegate recognises as a tip row.
 */
package com.obtazo.nemo.ads;

public class NemoTips {
}
