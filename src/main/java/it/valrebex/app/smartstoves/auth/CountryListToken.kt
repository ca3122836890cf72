/*
 * Gson type token that carries the generic type List<Country> for deserialising a country list.
 */
package it.valrebex.app.smartstoves.auth

import com.google.gson.reflect.TypeToken

import it.valrebex.app.smartstoves.model.Country

class CountryListToken : TypeToken<List<Country>>()
