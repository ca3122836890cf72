/*
 * Gson type token that carries the generic type List<County> for deserialising a county list.
 */
package it.valrebex.app.smartstoves.auth

import com.google.gson.reflect.TypeToken

import it.valrebex.app.smartstoves.model.County

class CountyListToken : TypeToken<List<County>>()
