#!/bin/sh
# Placeholder: the box checks the firmware against its .md5 and writes it.
