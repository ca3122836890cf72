#!/bin/sh
# Placeholder: the board settings the upgrade keeps.
