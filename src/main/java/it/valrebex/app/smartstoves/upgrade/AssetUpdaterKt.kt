package it.valrebex.app.smartstoves.upgrade
