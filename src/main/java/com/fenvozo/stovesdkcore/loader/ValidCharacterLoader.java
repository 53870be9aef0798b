/*
 * Asks the platform whether a game character is valid: character_no goes into the base request
 * body as a JSON number, and the ValidCharacterResult answer goes to the caller's listener
 * unchanged.
 */
package com.fenvozo.stovesdkcore.loader;

import android.content.Context;

import com.fenvozo.stovesdkcore.StoveURL;
import com.fenvozo.stovesdkcore.models.ValidCharacterResult;
import com.google.gson.JsonObject;

public class ValidCharacterLoader extends PlatformLoader<ValidCharacterResult> {
    private long characterNo;

    public ValidCharacterLoader(Context context, long _character_no, OnLoadListener<ValidCharacterResult> onLoadListener) {
        super(context, StoveURL.STOVE_SERVER_API_GAME_VALID_CHARACTER, ValidCharacterResult.class, true, onLoadListener);

        characterNo = _character_no;
    }

    @Override
    protected JsonObject entity() {
        JsonObject entity = super.entity();
        entity.addProperty("character_no", characterNo);
        return entity;
    }
}
