// Stand-in for the room web app's SignalR client, served by the InfoScreen server, which is not rebuilt here.
