// Stand-in for the room web app's bootstrap script, served by the InfoScreen server, which is not rebuilt here.
