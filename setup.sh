#!/bin/sh
# CUPS-PDF stands in for a printer.
set -e
apt-get update
apt-get install -y maven cups-bsd printer-driver-cups-pdf libgtk-3-0 xvfb xauth
lpstat -r | grep -q "is running" || cupsd
lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
