// Stand-in for the room web app's polyfills, served by the InfoScreen server, which is not rebuilt here.
