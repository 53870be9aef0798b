/*
 * Character-check result built in code, with or without the character's number and name.
 */
package com.fenvozo.stovesdkcore.models;

public class ValidCharacterModel extends BaseResult {
    /**
     * Boxed, so it stays null unless the longer constructor sets it.
     */
    private Long character_no;
    private String character_name;

    public ValidCharacterModel(String request_id, int return_code, String return_message) {
        super(7, request_id, return_code, return_message);
    }

    public ValidCharacterModel(String request_id, int return_code, String return_message, long character_no, String character_name) {
        super(7, request_id, return_code, return_message);
        this.character_no = character_no;
        this.character_name = character_name;
    }
}
