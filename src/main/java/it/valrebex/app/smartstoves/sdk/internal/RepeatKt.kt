package it.valrebex.app.smartstoves.sdk.internal
