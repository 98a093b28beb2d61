/*
 * Bukkit plugin entry point that builds every game service, wires commands, listeners and the
 * optional PlaceholderAPI expansion to them, and moves players into and out of the faction worlds.
 * onEnable opens the database first and then constructs the services, each after the ones its
 * constructor takes. syncPlayerContext is the shared step that sets a player's team, assignment,
 * starter items and spawn teleport; enable, reload and a finished join all run through it. Join
 * and leave start an async teleport and then finish their work on the main thread through the
 * scheduler. A player's pre-join position is kept in the database as a semicolon-separated string,
 * and leaving teleports the player back to it.
 */
package at.solmerel.pylonwars;

import at.solmerel.pylonwars.command.AdminCommand;
import at.solmerel.pylonwars.command.ChatCommand;
import at.solmerel.pylonwars.command.CompassCommand;
import at.solmerel.pylonwars.command.DeathHistoryCommand;
import at.solmerel.pylonwars.command.DeathsCommand;
import at.solmerel.pylonwars.command.FactionCommand;
import at.solmerel.pylonwars.command.FactionMapCommand;
import at.solmerel.pylonwars.command.GuideCommand;
import at.solmerel.pylonwars.command.HistoryCommand;
import at.solmerel.pylonwars.command.PylonCommand;
import at.solmerel.pylonwars.command.RivalryCommand;
import at.solmerel.pylonwars.command.SeasonCommand;
import at.solmerel.pylonwars.hook.PylonWarsExpansion;
import at.solmerel.pylonwars.listener.ChatListener;
import at.solmerel.pylonwars.listener.CombatListener;
import at.solmerel.pylonwars.listener.CompassListener;
import at.solmerel.pylonwars.listener.EndGateListener;
import at.solmerel.pylonwars.listener.HazardListener;
import at.solmerel.pylonwars.listener.IntelligenceListener;
import at.solmerel.pylonwars.listener.IntrusionListener;
import at.solmerel.pylonwars.listener.LandmarkListener;
import at.solmerel.pylonwars.listener.MilestoneListener;
import at.solmerel.pylonwars.listener.PlacedBlockListener;
import at.solmerel.pylonwars.listener.PlayerListener;
import at.solmerel.pylonwars.listener.ProgressionListener;
import at.solmerel.pylonwars.listener.ProtectionListener;
import at.solmerel.pylonwars.listener.PylonListener;
import at.solmerel.pylonwars.listener.ShrineListener;
import at.solmerel.pylonwars.listener.WorldPortalListener;
import at.solmerel.pylonwars.menu.PylonMenuService;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.service.AuraService;
import at.solmerel.pylonwars.service.BannerService;
import at.solmerel.pylonwars.service.BountyService;
import at.solmerel.pylonwars.service.ChatService;
import at.solmerel.pylonwars.service.ChronicleService;
import at.solmerel.pylonwars.service.CombatService;
import at.solmerel.pylonwars.service.CompassService;
import at.solmerel.pylonwars.service.DatabaseService;
import at.solmerel.pylonwars.service.EndGateService;
import at.solmerel.pylonwars.service.FactionService;
import at.solmerel.pylonwars.service.GuideService;
import at.solmerel.pylonwars.service.HazardService;
import at.solmerel.pylonwars.service.LandmarkService;
import at.solmerel.pylonwars.service.MilestoneService;
import at.solmerel.pylonwars.service.MultiverseStatisticsService;
import at.solmerel.pylonwars.service.PlacedBlockService;
import at.solmerel.pylonwars.service.ProgressionService;
import at.solmerel.pylonwars.service.PylonService;
import at.solmerel.pylonwars.service.RallyService;
import at.solmerel.pylonwars.service.ShrineService;
import at.solmerel.pylonwars.service.SiegeService;
import at.solmerel.pylonwars.service.WantedBoardService;
import at.solmerel.pylonwars.service.WorldService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PylonWarsPlugin extends JavaPlugin {
    /**
     * Every service field is null until onEnable assigns it. If enable fails partway, the later
     * fields stay null, so onDisable and a few call sites check them before use.
     */
    private DatabaseService database;
    private WorldService worldService;
    private FactionService factionService;
    private PylonService pylonService;
    private ProgressionService progressionService;
    private SiegeService siegeService;
    private PylonMenuService menuService;
    private AuraService auraService;
    private GuideService guideService;
    private ChatService chatService;
    private EndGateService endGateService;
    private ShrineService shrineService;
    private BountyService bountyService;
    private MilestoneService milestoneService;
    private MultiverseStatisticsService multiverseStatisticsService;
    private CompassService compassService;
    private ChronicleService chronicleService;
    private CombatService combatService;
    private RallyService rallyService;
    private BannerService bannerService;
    private WantedBoardService wantedBoardService;
    private LandmarkService landmarkService;
    private PlacedBlockService placedBlockService;
    private HazardService hazardService;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet. It runs before any service is
        // built, so constructors that read config see either the saved file or the defaults.
        saveDefaultConfig();
        // Any exception thrown while building services or registering commands falls to the catch
        // below, which disables the plugin instead of leaving it half enabled.
        try {
            this.database = new DatabaseService(this);
            // The database is opened before anything else because the faction, pylon and siege
            // services receive it in their constructors.
            this.database.open();
            this.worldService = new WorldService(this);
            this.factionService = new FactionService(this, database);
            // The order is fixed by the constructor arguments: pylonService needs factionService,
            // and the progression, siege, menu and aura services need one or both of them.
            this.pylonService = new PylonService(this, database, factionService);
            this.shrineService = new ShrineService(this);
            this.progressionService = new ProgressionService(this, factionService, pylonService);
            this.siegeService = new SiegeService(this, factionService, pylonService, database);
            this.menuService = new PylonMenuService(this, pylonService, factionService, siegeService);
            this.auraService = new AuraService(this, factionService, pylonService);
            this.guideService = new GuideService(this);
            this.chatService = new ChatService(this);
            this.endGateService = new EndGateService(this);
            this.bountyService = new BountyService(this);
            this.milestoneService = new MilestoneService(this);
            this.multiverseStatisticsService = new MultiverseStatisticsService(this);
            this.compassService = new CompassService(this);
            this.chronicleService = new ChronicleService(this);
            this.combatService = new CombatService(this);
            this.rallyService = new RallyService(this);
            this.bannerService = new BannerService(this);
            this.landmarkService = new LandmarkService(this);
            this.placedBlockService = new PlacedBlockService(this);
            this.hazardService = new HazardService(this);
            this.wantedBoardService = new WantedBoardService(this);
            // Start locations are prepared here only when the game is already marked as started.
            // On a fresh server this happens instead inside startGame.
            if (worldService.isStarted()) {
                preGenerateFactionStarts();
            }

            // Commands and listeners are registered only after every service field is set, so
            // their first calls through the getters find built services.
            registerCommands();
            registerListeners();
            logPortalRouting();
            registerPlaceholderApi();
            // Players who are already online when the plugin enables, for example after a server
            // reload, are synced with a null fromWorld. A null fromWorld makes fromInactive false,
            // so the teleport from an inactive world never fires for them.
            for (Player player : getServer().getOnlinePlayers()) {
                syncPlayerContext(player, null);
            }
            pylonService.refreshActivityClock();
            combatService.refreshActivityClock();
            getLogger().info("Pylon Wars " + getPluginMeta().getVersion() + " enabled with "
                    + factionService.getFactions().size() + " factions and " + pylonService.getPylons().size() + " pylons.");
        } catch (Exception exception) {
            getLogger().severe("Pylon Wars failed to enable: " + exception.getMessage());
            exception.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Shutdown order: siege, aura, end gate, shrine and wanted-board services stop first. Then
        // the protection and preparation clocks pause, faction and chat state is cleared, and the
        // database closes last, so every earlier step still runs against an open connection.
        if (siegeService != null) {
            siegeService.shutdown();
        }
        if (auraService != null) {
            auraService.shutdown();
        }
        if (endGateService != null) {
            endGateService.shutdown();
        }
        if (shrineService != null) {
            shrineService.shutdown();
        }
        if (wantedBoardService != null) {
            wantedBoardService.shutdown();
        }
        if (pylonService != null) {
            pylonService.pauseProtectionClock();
        }
        if (combatService != null) {
            combatService.pausePreparationClock();
        }
        if (factionService != null) {
            factionService.shutdown();
            // Team and chat state is stripped from each online player. chatService gets its own
            // null check because it is built later in onEnable than factionService.
            for (Player player : getServer().getOnlinePlayers()) {
                factionService.clearTeam(player);
                if (chatService != null) {
                    chatService.clear(player);
                }
            }
        }
        if (database != null) {
            database.close();
        }
    }

    /**
     * Re-derives a player's game state from their current world. fromWorld is the world they came
     * from, or null when none is known. The method records the player in the database and imports
     * deaths every time, then either clears the team or applies the team plus first-entry
     * handling.
     */
    public void syncPlayerContext(Player player, World fromWorld) {
        database.touchPlayer(player.getUniqueId(), player.getName());
        multiverseStatisticsService.importDeathsAfterProfileLoad(player);
        // Before the season starts, or in any world that is not a faction world, the player
        // carries no team and nothing else runs.
        if (!worldService.isStarted() || !worldService.isFactionWorld(player.getWorld())) {
            factionService.clearTeam(player);
            return;
        }

        boolean assignmentWorld = worldService.isAssignmentWorld(player.getWorld());
        boolean joinCommandOnly = getConfig().getBoolean("assignment.join-command-only", true);
        Faction faction = factionService.getFaction(player);
        // Auto-assignment needs all four conditions: no faction yet, standing in the assignment
        // world, join-command-only off, and the first-entry switch on. With the default
        // join-command-only of true this branch is skipped and assignment happens in joinGame
        // instead.
        if (faction == null && assignmentWorld && !joinCommandOnly
                && getConfig().getBoolean("assignment.assign-on-first-assignment-world-entry", true)) {
            faction = factionService.assignBalanced(player);
            if (faction != null) {
                player.sendMessage(Text.of(faction.color() + "◆ You have been assigned to "
                        + faction.displayName() + "!"));
                player.sendMessage(Text.of(Colors.GRAY + "Vote for a City Leader with /faction vote <player>."));
            }
        }
        // Runs even when the player still has no faction, so the team display matches the
        // assignment result either way.
        factionService.applyTeam(player);
        if (faction == null) {
            return;
        }
        if (combatService != null) {
            combatService.markFactionSeen(player);
        }

        if (assignmentWorld) {
            // firstEntry is read before the flag is written, so it is true on only one call per
            // player until the database flag is reset.
            boolean firstEntry = !database.hasEnteredFactionWorld(player.getUniqueId());
            if (firstEntry) {
                database.markFactionWorldEntered(player.getUniqueId());
            }
            if (!joinCommandOnly && firstEntry) {
                giveStarterItemsIfNeeded(player);
            }

            // fromInactive needs a known previous world that was not a faction world. Enable
            // passes null, and reload passes the current world, so neither sets it for a player
            // who is already in a faction world.
            boolean fromInactive = fromWorld != null && !worldService.isFactionWorld(fromWorld);
            // Java's && binds tighter than ||, so this is (first entry and its switch) or (came
            // from an inactive world and its switch), and both halves require join-command-only to
            // be false. Example: joinCommandOnly=true, firstEntry=true, so shouldTeleport=false,
            // and joinGame does the teleport itself.
            boolean shouldTeleport = !joinCommandOnly && firstEntry
                    && getConfig().getBoolean("starting-spawns.teleport-on-first-assignment", true);
            shouldTeleport = shouldTeleport || !joinCommandOnly && fromInactive
                    && getConfig().getBoolean("starting-spawns.teleport-from-inactive-world", true);
            if (shouldTeleport) {
                Location destination = pylonService.getFactionSpawn(faction);
                if (destination != null) {
                    // The teleport is scheduled for a later tick instead of being called inline,
                    // and it is skipped when the faction has no spawn yet.
                    getServer().getScheduler().runTask(this, () -> player.teleportAsync(destination));
                }
            }
        }

        // The leader crystal check runs in every faction world, not only in the assignment world.
        if (factionService.isLeader(player)) {
            pylonService.ensureLeaderHasCityCrystal(player);
        }
    }

    /**
     * Returns false without side effects when the season is already running. Otherwise it loads or
     * creates the core worlds and throws if the primary world is still missing. It then prepares
     * start locations, sets the started flag, begins the season in the combat and end-gate
     * services, and teleports the admin to the primary spawn.
     */
    public boolean startGame(Player admin) {
        if (worldService.isStarted()) {
            return false;
        }

        worldService.ensureCoreWorlds();
        World primary = worldService.getPrimaryWorld();
        if (primary == null) {
            throw new IllegalStateException("Could not create or load " + worldService.getPrimaryWorldName());
        }

        // Start locations are prepared before the started flag is set, so a failure to load the
        // primary world above leaves the game not started.
        preGenerateFactionStarts();
        worldService.setStarted(true);
        combatService.beginSeason();
        endGateService.beginSeason();
        if (chronicleService != null) {
            chronicleService.record("season_start", "Pylon Wars began in " + primary.getName() + ".", false);
        }
        admin.teleportAsync(primary.getSpawnLocation());
        return true;
    }

    /**
     * Returns null once the teleport has been requested, or a message explaining the refusal. The
     * checks run in this order: season started, not already inside, not combat tagged, then
     * faction assignment if the player has none.
     */
    public String joinGame(Player player) {
        if (!worldService.isStarted()) {
            return "Pylon Wars has not started yet. An admin must use /pylon start.";
        }

        Faction faction = factionService.getFaction(player);
        // A player who has a faction but stands outside the faction worlds passes this check and
        // is sent back to their faction spawn.
        if (faction != null && worldService.isFactionWorld(player.getWorld())) {
            return "You are already inside Pylon Wars. Use /faction spawn to return home.";
        }
        if (combatService.isTagged(player)) {
            return "You cannot join/teleport while combat tagged (" + combatService.remainingTagSeconds(player) + "s).";
        }

        if (faction == null) {
            faction = factionService.assignBalanced(player);
            if (faction == null) {
                return "No auto-assign factions are configured.";
            }
            player.sendMessage(Text.of(faction.color() + "◆ You have been assigned to "
                    + faction.displayName() + "!"));
            player.sendMessage(Text.of(Colors.GRAY + "Vote for a City Leader with /faction vote <player>."));
        }

        // Retries loading the core worlds in case the primary world was unloaded since the start,
        // because the spawn lookup below depends on it.
        if (worldService.getPrimaryWorld() == null) {
            worldService.ensureCoreWorlds();
        }

        Location destination = pylonService.getFactionSpawn(faction);
        if (destination == null) {
            getLogger().warning("Could not prepare a faction start for " + faction.id()
                    + ". Primary world loaded=" + (worldService.getPrimaryWorld() != null)
                    + ", auto-generate="
                    + getConfig().getBoolean("starting-spawns.auto-generate", true) + ".");
            return "Could not prepare your faction start location. Please try again after the Pylon world has loaded.";
        }
        database.touchPlayer(player.getUniqueId(), player.getName());
        World fromWorld = player.getWorld();
        // The return location is saved only when the player arrives from a non-faction world, so
        // moving between faction worlds never overwrites the saved lobby position. Guide and
        // compass copies are removed here and handed out again after a successful teleport.
        if (!worldService.isFactionWorld(fromWorld)) {
            rememberReturnLocation(player);
            guideService.removeGuideCopies(player);
            compassService.removeFactionCompasses(player);
        }
        // The teleport future can complete off the main thread, so both outcomes hop back through
        // runTask before touching the player. The player may have gone offline in the meantime, so
        // each branch checks isOnline first.
        player.teleportAsync(destination).thenAccept(success -> {
            if (!success) {
                getServer().getScheduler().runTask(this, () -> {
                    if (player.isOnline()) {
                        player.sendMessage(Text.of(Colors.RED + "Could not teleport you into Pylon Wars."));
                    }
                });
                return;
            }
            getServer().getScheduler().runTask(this, () -> {
                // Re-checks the world in case the player moved again before this task ran. Starter
                // items are given directly here because syncPlayerContext gives them only when
                // join-command-only is off.
                if (player.isOnline() && worldService.isFactionWorld(player.getWorld())) {
                    syncPlayerContext(player, fromWorld);
                    giveStarterItemsIfNeeded(player);
                }
            });
        });
        // null means the request was accepted; the outcome of the teleport reaches the player
        // later as a chat message.
        return null;
    }

    public void giveStarterItemsIfNeeded(Player player) {
        // Items are given only to a player with a faction who is standing in the assignment world.
        // Whether a copy is actually added is left to each service's giveIfNeeded.
        if (worldService.isAssignmentWorld(player.getWorld()) && factionService.getFaction(player) != null) {
            guideService.giveIfNeeded(player);
            compassService.giveIfNeeded(player);
        }
    }

    /**
     * Returns null once the teleport has been requested, or a refusal message. The faction is
     * changed only inside the completion callback, after the player has really reached the
     * destination.
     */
    public String leaveGame(Player player) {
        if (!worldService.isStarted()) {
            return "Pylon Wars has not started yet.";
        }
        Faction faction = factionService.getFaction(player);
        if (faction == null) {
            return "You are not assigned to a Pylon Wars faction.";
        }
        if (combatService.isTagged(player)) {
            return "You cannot leave while combat tagged (" + combatService.remainingTagSeconds(player) + "s).";
        }
        Location destination = getLeaveDestination(player);
        if (destination == null) {
            return "No non-Pylon lobby/return world is available.";
        }
        // The items are taken away before the teleport. The failure branch below gives them back
        // with give, not giveIfNeeded.
        guideService.removeGuideCopies(player);
        compassService.removeFactionCompasses(player);
        // The whole callback runs on the main thread. If the player has gone offline it returns
        // early, so neither the faction nor the stored state is cleared.
        player.teleportAsync(destination).thenAccept(success -> getServer().getScheduler().runTask(this, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (!success) {
                player.sendMessage(Text.of(Colors.RED + "Could not return you to the lobby. Your faction was not changed."));
                guideService.give(player);
                compassService.give(player);
                return;
            }
            // equals on the player's UUID is false when getLeaderId returns null, so the leader
            // slot is cleared only when this exact player held it.
            if (player.getUniqueId().equals(factionService.getLeaderId(faction.id()))) {
                factionService.setLeader(faction, null);
            }
            factionService.clearFaction(player);
            database.resetPlayerStarterState(player.getUniqueId());
            player.sendMessage(Text.of(Colors.GREEN + "◆ You left Pylon Wars. Use /pylon join to be assigned again."));
        }));
        return null;
    }

    /**
     * Tries three destinations in turn. First the stored join position, if that setting is
     * enabled, its world is loaded and it is not a faction world. Next the spawn of the configured
     * lobby world, then the spawn of the first loaded non-faction world. Returns null when every
     * world is a faction world.
     */
    public Location getLeaveDestination(Player player) {
        if (getConfig().getBoolean("leave.return-to-join-location", true)) {
            Location stored = readReturnLocation(player);
            if (stored != null && stored.getWorld() != null && !worldService.isFactionWorld(stored.getWorld())) {
                return stored;
            }
        }
        String configured = getConfig().getString("leave.lobby-world", "");
        if (configured != null && !configured.isBlank()) {
            World lobby = getServer().getWorld(configured);
            if (lobby != null && !worldService.isFactionWorld(lobby)) {
                return lobby.getSpawnLocation();
            }
        }
        // The first non-faction world in the server's world list wins, so this is usually the
        // default overworld when it is not a faction world.
        return getServer().getWorlds().stream().filter(world -> !worldService.isFactionWorld(world)).findFirst()
                .map(World::getSpawnLocation).orElse(null);
    }

    /**
     * Stored under the key "return_location:<uuid>" as world;x;y;z;yaw;pitch, e.g.
     * "lobby;10.5;64.0;-3.2;90.0;0.0". readReturnLocation parses exactly this layout.
     */
    private void rememberReturnLocation(Player player) {
        Location location = player.getLocation();
        if (location.getWorld() == null) {
            return;
        }
        String value = location.getWorld().getName() + ";" + location.getX() + ";" + location.getY()
                + ";" + location.getZ() + ";" + location.getYaw() + ";" + location.getPitch();
        database.setStateString("return_location:" + player.getUniqueId(), value);
    }

    private Location readReturnLocation(Player player) {
        // The empty default stands for "nothing stored" and yields null, as does any value made
        // only of whitespace.
        String raw = database.getStateString("return_location:" + player.getUniqueId(), "");
        if (raw.isBlank()) {
            return null;
        }
        // The limit of 6 stops splitting after five separators. A value with fewer than six fields
        // fails the length check and yields null.
        String[] parts = raw.split(";", 6);
        if (parts.length != 6) {
            return null;
        }
        // If the saved world is not loaded now, the result is null, and getLeaveDestination moves
        // on to the lobby world.
        World world = getServer().getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        try {
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Config is reloaded first so each service's reload reads the new values. The world, faction,
     * pylon, shrine and end-gate services reload in place, while the aura service is shut down and
     * replaced by a new instance built from the reloaded config.
     */
    public void reloadPlugin() {
        reloadConfig();
        worldService.reload();
        factionService.reload();
        pylonService.reload();
        shrineService.reload();
        endGateService.reload();
        if (auraService != null) {
            auraService.shutdown();
        }
        auraService = new AuraService(this, factionService, pylonService);

        if (worldService.isStarted()) {
            preGenerateFactionStarts();
        }
        for (Player player : getServer().getOnlinePlayers()) {
            // The current world is passed as fromWorld. A player in a faction world therefore
            // never counts as coming from an inactive world, while first-entry handling can still
            // run.
            syncPlayerContext(player, player.getWorld());
        }
    }

    /**
     * Skipped entirely when auto-generate is off. Only factions flagged autoAssign get a start
     * location, and a null result is logged as a warning and does not stop the loop.
     */
    private void preGenerateFactionStarts() {
        if (!getConfig().getBoolean("starting-spawns.auto-generate", true)) {
            return;
        }
        for (Faction faction : factionService.getFactions()) {
            if (faction.autoAssign()) {
                Location location = pylonService.ensureStartLocation(faction);
                if (location == null) {
                    getLogger().warning("Could not prepare a start location for faction "
                            + faction.id() + ". Is the configured world loaded?");
                }
            }
        }
    }

    /**
     * Only logs which portal mode applies. An enabled Multiverse-NetherPortals plugin takes
     * precedence over the manage-nether-portals setting.
     */
    private void logPortalRouting() {
        if (getServer().getPluginManager().isPluginEnabled("Multiverse-NetherPortals")) {
            getLogger().info("Multiverse-NetherPortals detected. Nether portal routing is delegated to Multiverse.");
            return;
        }
        if (getConfig().getBoolean("worlds.manage-nether-portals", true)) {
            getLogger().info("Multiverse-NetherPortals not detected. Pylon Wars Nether portal fallback is enabled.");
            return;
        }
        getLogger().info("Pylon Wars Nether portal routing is disabled.");
    }

    /**
     * Each listener gets the plugin itself and reaches services through the getters below, which
     * are all assigned before this method runs.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new PylonListener(this), this);
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new IntrusionListener(this), this);
        getServer().getPluginManager().registerEvents(new ProgressionListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new EndGateListener(this), this);
        getServer().getPluginManager().registerEvents(new MilestoneListener(this), this);
        getServer().getPluginManager().registerEvents(new ShrineListener(this), this);
        getServer().getPluginManager().registerEvents(new CompassListener(this), this);
        getServer().getPluginManager().registerEvents(new CombatListener(this), this);
        getServer().getPluginManager().registerEvents(new IntelligenceListener(this), this);
        getServer().getPluginManager().registerEvents(new WorldPortalListener(this), this);
        getServer().getPluginManager().registerEvents(new LandmarkListener(this), this);
        getServer().getPluginManager().registerEvents(new PlacedBlockListener(this), this);
        getServer().getPluginManager().registerEvents(new HazardListener(this), this);
    }

    /**
     * Each command name must be declared in plugin.yml. A missing one throws
     * IllegalStateException, which onEnable's catch turns into disabling the plugin.
     */
    private void registerCommands() {
        FactionCommand faction = new FactionCommand(this);
        PylonCommand pylon = new PylonCommand(this);
        AdminCommand admin = new AdminCommand(this);
        ChatCommand chat = new ChatCommand(this);
        // One instance serves as both executor and tab completer for each command, and the four
        // chat commands all share the same ChatCommand object.
        register("faction", faction, faction);
        register("pylon", pylon, pylon);
        register("pylonwars", admin, admin);
        register("chat", chat, chat);
        register("teamchat", chat, chat);
        register("localchat", chat, chat);
        register("globalchat", chat, chat);
        PluginCommand season = getCommand("season");
        if (season == null) {
            throw new IllegalStateException("Missing /season in plugin.yml");
        }
        // Of the commands below, only /deaths and /deathhistory also get a tab completer.
        season.setExecutor(new SeasonCommand(this));
        PluginCommand deaths = getCommand("deaths");
        if (deaths == null) {
            throw new IllegalStateException("Missing /deaths in plugin.yml");
        }
        DeathsCommand deathsCommand = new DeathsCommand(this);
        deaths.setExecutor(deathsCommand);
        deaths.setTabCompleter(deathsCommand);
        PluginCommand deathHistory = getCommand("deathhistory");
        if (deathHistory == null) {
            throw new IllegalStateException("Command deathhistory is missing from plugin.yml");
        }
        DeathHistoryCommand deathHistoryCommand = new DeathHistoryCommand(this);
        deathHistory.setExecutor(deathHistoryCommand);
        deathHistory.setTabCompleter(deathHistoryCommand);
        PluginCommand compass = getCommand("compass");
        if (compass == null) {
            throw new IllegalStateException("Missing /compass in plugin.yml");
        }
        compass.setExecutor(new CompassCommand(this));
        PluginCommand guide = getCommand("guide");
        if (guide == null) {
            throw new IllegalStateException("Missing /guide in plugin.yml");
        }
        guide.setExecutor(new GuideCommand(this));
        PluginCommand history = getCommand("history");
        if (history == null) {
            throw new IllegalStateException("Missing /history in plugin.yml");
        }
        history.setExecutor(new HistoryCommand(this));
        PluginCommand rivalry = getCommand("rivalry");
        if (rivalry == null) {
            throw new IllegalStateException("Missing /rivalry in plugin.yml");
        }
        rivalry.setExecutor(new RivalryCommand(this));
        PluginCommand factionMap = getCommand("factionmap");
        if (factionMap == null) {
            throw new IllegalStateException("Missing /factionmap in plugin.yml");
        }
        factionMap.setExecutor(new FactionMapCommand(this));
    }

    /**
     * Looks up the plugin.yml entry and attaches the same object as executor and completer,
     * throwing when the entry is absent.
     */
    private void register(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("Missing /" + name + " in plugin.yml");
        }
        command.setExecutor(executor);
        command.setTabCompleter(completer);
    }

    private void registerPlaceholderApi() {
        // Registration is skipped when it is turned off in config or when no PlaceholderAPI plugin
        // is installed.
        if (!getConfig().getBoolean("placeholderapi.enabled", true)
                || getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            new PylonWarsExpansion(this).register();
            getLogger().info("PlaceholderAPI expansion registered.");
        } catch (NoClassDefFoundError error) {
            getLogger().warning("PlaceholderAPI was detected but its API could not be loaded.");
        }
    }

    /**
     * Returns the field as it stands. Every getter here is null before onEnable assigns it, or
     * when enable failed earlier.
     */
    public DatabaseService getDatabase() {
        return database;
    }

    public WorldService getWorldService() {
        return worldService;
    }

    public FactionService getFactionService() {
        return factionService;
    }

    public PylonService getPylonService() {
        return pylonService;
    }

    public ProgressionService getProgressionService() {
        return progressionService;
    }

    public SiegeService getSiegeService() {
        return siegeService;
    }

    public PylonMenuService getMenuService() {
        return menuService;
    }

    public GuideService getGuideService() {
        return guideService;
    }

    public ChatService getChatService() {
        return chatService;
    }

    public EndGateService getEndGateService() {
        return endGateService;
    }

    public ShrineService getShrineService() {
        return shrineService;
    }

    public BountyService getBountyService() {
        return bountyService;
    }

    public MilestoneService getMilestoneService() {
        return milestoneService;
    }

    public CompassService getCompassService() {
        return compassService;
    }

    public ChronicleService getChronicleService() {
        return chronicleService;
    }

    public CombatService getCombatService() {
        return combatService;
    }

    public RallyService getRallyService() {
        return rallyService;
    }

    public BannerService getBannerService() {
        return bannerService;
    }

    public WantedBoardService getWantedBoardService() {
        return wantedBoardService;
    }

    public LandmarkService getLandmarkService() {
        return landmarkService;
    }

    public PlacedBlockService getPlacedBlockService() {
        return placedBlockService;
    }

    /**
     * reloadPlugin replaces only the aura service, so this and the other returned services remain
     * the same instances across reloads.
     */
    public HazardService getHazardService() {
        return hazardService;
    }
}
