/*
 * Languages a user profile can carry. Each value's name() is sent verbatim in the signup and
 * update queries.
 */
package it.valrebex.app.smartstoves.sdk;

public enum Language {
    IT,
    EN,
    DE,
    FR,
    ES,
    NL
}
