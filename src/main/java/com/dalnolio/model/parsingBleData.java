/*
 * Subclass of DigitalNoteInfo that adds no members, so it inherits everything unchanged.
 */
package com.dalnolio.model;

import com.dalnolio.compress.DigitalNoteInfo;

public class parsingBleData extends DigitalNoteInfo {
}
