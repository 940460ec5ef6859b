package com.mivorio.dev594165.app804808;

/** How podcast episodes are played. */
public enum PlayerType {
	STREAM
}
