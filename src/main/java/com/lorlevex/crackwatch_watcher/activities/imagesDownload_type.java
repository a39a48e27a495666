/*
 * Lists the image download choices: Wi-Fi only, always or never.
 */
package com.lorlevex.crackwatch_watcher.activities;

enum imagesDownload_type {onlyWifi, Always, never}
