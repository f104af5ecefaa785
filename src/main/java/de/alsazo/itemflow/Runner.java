/*
 * Runs automated item tasks one client tick at a time. `start` flattens a nested task into a queue
 * of leaf stages, and `finish` starts the next one. Each `tick` first waits for the `Transactions`
 * queue to settle, then takes one branch: a transport job, a sale confirmation, a container visit,
 * collecting, opening a workbench, crafting, or selling. Selling fills one hotbar slot with
 * exactly one portion, selects it, sends the task text as chat or a command, and waits for the
 * `Observer` to show the portion gone. Any failure calls `pause` with a reason string, which
 * becomes `status`; `togglePause` resumes from the same state.
 */
package de.alsazo.itemflow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Runner {
    /**
     * The transaction queue and navigator are built once in the constructor and reused across
     * every run and stage.
     */
    final ItemFlow app; final Minecraft mc; final Transactions tx; final Navigator nav;
    /**
     * While `paused` is true, `tick` returns early but all run state is kept. `running` stays
     * true, so `togglePause` can resume.
     */
    public Model.Task task; public boolean running, paused; public String status = "idle";
    /**
     * `processed` counts confirmed sold portions, or crafted units of the final item. These
     * counters are zeroed in `startOne`, not in `resetRun`, so they stay readable after a run
     * ends.
     */
    public long processed, messagesSent, messageAttempts, confirmedActions; public final RunTimer activeTime = new RunTimer();
    public final MessagePacer messagePacer = new MessagePacer();
    Patrol patrol;
    TransportJob transportJob;
    Policy policy;
    public String endReason = "none";
    /**
     * `verifySources` marks a last pass that reopens containers already checked before the run
     * gives up. `finalVerified` keeps each of them to one visit in that pass.
     */
    private boolean verifySources, sourceLogged; private final Set<Storage.Key> finalVerified = new HashSet<>();
    /**
     * `pickupBaseline` is the item's inventory count at start. `pickupObserved` counts every
     * matching pickup, while `pickupReceived` and `pickupPending` count only stacks the policy
     * accepts. `farmReturn` picks the leg of a two-point farm walk.
     */
    public long pickupReceived, pickupPending; private long pickupBaseline, pickupObserved, sentPickupObserved; private boolean farmReturn;
    /**
     * Holds the leaf stages not yet started. `stageIndex` is 1-based, and `stageTotal` can grow
     * when `collectTick` inserts stages.
     */
    final ArrayDeque<Model.Task> pendingTasks = new ArrayDeque<>(); public int stageIndex, stageTotal;
    /**
     * Inventory snapshots taken when a message is sent; `tick` compares later observer state
     * against them to confirm the portion was consumed.
     */
    private long sentAt, sentCount, sendRevision; private boolean awaitingSale; private Storage.Entry target; private boolean selectionConfirmed;
    /**
     * The focus-pause option is overridden for the run; it is restored in `resetRun` only while
     * this class owns the change.
     */
    private boolean focusSettingOwned, previousFocusPause;
    /**
     * Stops the locator and any current run, which also clears the pending queue, before queuing
     * the new stages. A task that flattens to nothing starts no run.
     */
    public void start(Model.Task source) {
        if (app.locator != null) app.locator.stop(); stop();
        var expanded = new ArrayList<Model.Task>(); flatten(source, expanded, 0);
        if (expanded.isEmpty()) return;
        pendingTasks.addAll(expanded); stageTotal = expanded.size(); stageIndex = 1; startOne(pendingTasks.removeFirst());
    }
    /**
     * Depth-first, so a sequence `[A, [B, C]]` yields A, B, C. Subtrees deeper than 8 levels and
     * leaves past the 128th are dropped without notice. Copies are queued, so later edits to the
     * source task do not reach the run.
     */
    private void flatten(Model.Task task, List<Model.Task> output, int depth) {
        if (depth > 8 || output.size() >= 128) return;
        if (task.sequence.isEmpty()) output.add(task.copy());
        else for (var child : task.sequence) flatten(child, output, depth + 1);
    }
    /**
     * `resetRun` leaves `pendingTasks` intact, so a completed stage hands over to the next. `stop`
     * clears the queue first, so nothing follows it.
     */
    public void finish(){
        endReason = "complete"; resetRun();
        if (!pendingTasks.isEmpty()) { stageIndex++; startOne(pendingTasks.removeFirst()); }
    }
    /**
     * Wraps the list in one parent task so `start` can flatten it. An empty list starts nothing
     * and leaves any current run alone.
     */
    public void startQueue(List<Model.Task> tasks) { var combined = new Model.Task(); tasks.forEach(task -> combined.sequence.add(task.copy())); if (!combined.sequence.isEmpty()) start(combined); }
    /**
     * A transport job reports its cargo. Collecting sums the shortfall of every need. Any other
     * task reports how many of the item the observer still sees in the inventory.
     */
    public long remaining(){ return transportJob != null ? transportJob.cargoCount() : task == null ? 0 : task.collecting ? task.needs.stream().mapToLong(n -> missing(n.item())).sum() : app.observer.count(task.item); }
    /** One-line summary of the current run state for diagnostics. */
    String diagnosticState() {
        // The first matching state wins, so a transport job hides every other phase and a busy
        // transaction queue hides selection.
        var phase = transportJob != null ? "transport_" + transportJob.phase() : awaitingSale ? "consumption" : tx.busy() ? "inventory_ack" : selectionConfirmed ? "selected" : "prepare";
        // Uses -1 for counts that cannot be read because there is no player or no task.
        var carried = mc.player == null || task == null ? -1 : mc.player.getInventory().getItem(task.hotbar).getCount();
        var cursor = mc.player == null ? -1 : mc.player.containerMenu.getCarried().getCount();
        var selected = mc.player == null ? -1 : mc.player.getInventory().getSelectedSlot();
        return "running=" + running + " paused=" + paused + " state=" + status + " phase=" + phase + " attempts=" + messageAttempts
                + " sent=" + messagesSent + " transport=" + (app.diagnostics == null ? 0 : app.diagnostics.transportCount())
                + " waitMs=" + messagePacer.remainingMillis(app.storage.config.minimumMessageIntervalMs) + " confirmed=" + confirmedActions
                + " item=" + (task == null ? "" : task.item) + " pickedUp=" + pickupReceived + " pickupPending=" + pickupPending
                + " patrolRound=" + (patrol == null ? 0 : patrol.rounds) + " endReason=" + endReason + " remaining=" + remaining()
                + " hand=" + carried + " cursor=" + cursor + " selected=" + selected + " queue=" + tx.queue.size()
                + " waiting=" + tx.waiting + " deadline=" + tx.deadline + " menu=" + tx.menu
                + " txRevision=" + tx.revision + " fullRevision=" + app.observer.fullRevision + " fullMenu=" + app.observer.fullMenu
                + " playerRevision=" + app.observer.playerRevision + " error=" + tx.error;
    }
    /**
     * `exhausted` holds containers not to visit again in this pass, `checked` holds every
     * container opened this run, and `wanted` holds the item ids to take from containers.
     * `openTicks` times out a pending open.
     */
    private final Set<Storage.Key> exhausted = new HashSet<>(); private Set<String> wanted = Set.of(); private final Set<Storage.Key> checked = new HashSet<>(); private int openTicks; private boolean opening;
    /**
     * `workbench` caches the chosen crafting table. `scouting` opens containers only to refresh
     * their recorded contents. The deposit fields track output already placed, and `craftCell` is
     * the next recipe cell to fill.
     */
    private BlockPos workbench; private boolean scouting, depositing, finishAfterDeposit; private long deposited, depositBefore; private int depositPending; private Model.Step crafting; private int craftCell; private boolean resultTaken; private long beforeCraft, craftRevision;

    public Runner(ItemFlow app){ this.app=app; mc=app.mc; tx=new Transactions(mc,app.observer); nav=new Navigator(mc); }
    /**
     * Nothing starts without a player and a level. Flags are normalized: transport overrides
     * collecting, which overrides crafting, and patrol and pickup mode are kept only for plain
     * sell tasks. The portion is clamped to 1..max stack size, so 100 for an item stacking to 64
     * becomes 64.
     */
    private void startOne(Model.Task source){ if(mc.player==null||mc.level==null)return; resetRun(); tx.error="";
        task=source.copy(); task.patrol = task.patrol && !task.pickupMode && !task.crafting && !task.collecting && !task.transport; task.pickupMode = task.pickupMode && !task.crafting && !task.collecting && !task.transport; if (task.pickupMode) task.source = Model.Source.INVENTORY; policy=new Policy(app,task); if (task.transport) { task.crafting=false; task.collecting=false; } else if (task.collecting) task.crafting=false; task.portion=Math.max(1,Math.min(task.portion,ItemFlow.item(task.item).getMaxStackSize()));
        // An item on the cursor aborts the start before `running` is set. For pickup mode,
        // `farmMotion` must be 0 to 2, with 1 needing a valid start and 2 also needing a valid
        // end. That check pauses after `running` is set, so the run can be resumed after fixing
        // it.
        if(!mc.player.containerMenu.getCarried().isEmpty()) {pause("cursor");return;} previousFocusPause=mc.options.pauseOnLostFocus; focusSettingOwned=true; mc.options.pauseOnLostFocus=false; running=true; app.diagnostics.beginRun(); activeTime.reset(); activeTime.setActive(true); processed=0;messagesSent=0;messageAttempts=0;confirmedActions=0;deposited=0;depositPending=0;status="working"; exhausted.clear();checked.clear();finalVerified.clear();verifySources=false;sourceLogged=false;endReason="active"; workbench=null;pickupObserved=0;pickupPending=0;pickupReceived=0;pickupBaseline=policy.inventory(task.item);farmReturn=false; if (task.pickupMode) { if (task.farmDimension.isBlank()) task.farmDimension = mc.level.dimension().identifier().toString(); if (task.farmMotion < 0 || task.farmMotion > 2 || task.farmMotion > 0 && (farmPosition(task.farmStart) == null || task.farmMotion == 2 && farmPosition(task.farmEnd) == null)) { pause("farm_coordinates"); return; } }
        // A patrol walks its own route of containers, so the source is forced to marked
        // containers.
        if (task.patrol) { patrol = new Patrol(app,task); task.source = Model.Source.MARKED; }
        if (task.transport) { transportJob = new TransportJob(app, tx, nav, task); if (!transportJob.initialize()) { pause("transport_selection"); return; } }
        // Any open container and screen are closed so the first tick starts from the plain player
        // inventory. `waitBefore` makes the run start paused.
        if(mc.player.containerMenu!=mc.player.inventoryMenu) mc.player.closeContainer(); mc.setScreenAndShow(null); if(task.waitBefore) pause("paused");
    }
    public void stop() { stop("stop_request"); }
    public void stop(String reason) { endReason = reason; pendingTasks.clear(); stageTotal = 0; stageIndex = 0; resetRun(); }
    /**
     * Counters and the visited sets survive this; they are cleared by `startOne`, so the next
     * stage gets fresh ones.
     */
    private void resetRun() { patrol = null; transportJob = null; activeTime.setActive(false); if (focusSettingOwned) { mc.options.pauseOnLostFocus=previousFocusPause; focusSettingOwned=false; } running=false; paused=false; selectionConfirmed=false; scouting=false;depositing=false;finishAfterDeposit=false;awaitingSale=false;opening=false;target=null;crafting=null; tx.clear(); nav.stop(); status="idle"; }
    public void pause(String reason){ activeTime.setActive(false); paused=true; status=reason; nav.release(); }
    /**
     * Resuming clears the transaction error, because `tick` would otherwise pause again on the
     * same message at once.
     */
    public void togglePause() { if(!running)return; paused = !paused; activeTime.setActive(!paused); if(paused){nav.release(); status="paused";} else { tx.error=""; if (transportJob != null) transportJob.resume(); status="working"; } }
    public void tick(){
        // Active time counts only ticks that are running, unpaused and with a living player. Death
        // pauses the run rather than stopping it.
        messagesSent=app.diagnostics.transportCount(); activeTime.setActive(running&&!paused&&mc.player!=null&&!mc.player.isDeadOrDying()); if(!running||paused||mc.player==null)return; if(mc.player.isDeadOrDying()){pause("player");return;}
        // Every decision below reads the live inventory, so nothing runs until queued clicks are
        // acknowledged. A leftover cursor item pauses because later moves assume an empty cursor.
        if(tx.busy()){tx.tick(); if(!tx.error.isEmpty())pause(tx.error);return;} if(!tx.error.isEmpty()){pause(tx.error);return;} if(!mc.player.containerMenu.getCarried().isEmpty()){pause("cursor");return;}
        if (transportJob != null) { transportJob.tick(); return; }
        // The sale is confirmed once a newer player revision shows the hotbar slot emptied and the
        // count fell by a portion; pickups since the send are added back. Example: sent with 64,
        // portion 16, 5 picked up since, so it confirms at 53 or fewer. After 100 ticks it pauses.
        if(awaitingSale){ if(app.observer.playerRevision>sendRevision&&app.observer.known[task.hotbar]&&(app.observer.player[task.hotbar].isEmpty()||task.pickupMode&&app.observer.emptiedAt[task.hotbar]>sendRevision)&&app.observer.count(task.item)<=sentCount+(task.pickupMode?pickupObserved-sentPickupObserved:0)-task.portion){awaitingSale=false;processed+=task.portion;if(task.pickupMode)pickupPending=Math.max(0,pickupPending-task.portion);confirmedActions++;status="working";} else if(app.ticks-sentAt>100)pause("not_consumed");return;}
        // A container target takes over until done. Waiting for a crafting table menu gives up
        // after 80 ticks.
        if(target!=null){containerTick();return;} if(task.collecting){collectTick();return;} if(opening){ if(mc.player.containerMenu instanceof CraftingMenu){opening=false;openTicks=0;} else if(++openTicks>80){opening=false;pause("workbench");} return;}
        if(task.crafting){craftTick();return;} sellTick();
    }
    private void sellTick(){
        if(mc.player.containerMenu!=mc.player.inventoryMenu){mc.player.closeContainer();return;}
        // In pickup mode only received pickups above the larger of the baseline and reserve count.
        // Example: baseline 10, reserve 20, inventory 50, 25 pending gives min(25, 30) = 25.
        // Otherwise the policy decides what is available.
        long have=task.pickupMode?Math.min(pickupPending,Math.max(0,policy.inventory(task.item)-Math.max(pickupBaseline,task.reserveInventory))):policy.available(task.item); if(policy.locked(task.hotbar)){pause("locked");return;}
        if(have<task.portion&&task.pickupMode){farmWait();return;}
        // When short, it fetches from containers. Once none are left, one verification pass
        // reopens the checked ones before the run finishes as complete.
        if(task.pickupMode)nav.release(); if(have<task.portion){wanted=Set.of(task.item);if(!findSource()){if(!verifySources&&task.source!=Model.Source.INVENTORY&&!checked.isEmpty()){verifySources=true;exhausted.removeAll(checked);app.diagnostics.trace("source_final_verification visited="+checked.size());if(findSource())return;}finish();}return;}
        // `target` is the menu slot index of the hotbar slot, used as a click index.
        int target=tx.playerSlot(task.hotbar); ItemStack held=mc.player.getInventory().getItem(task.hotbar);
        // A different or rejected item in the hotbar slot is swapped out for an inventory stack of
        // the task item with one swap click.
        if(!held.isEmpty()&&(!Observer.id(held).equals(task.item)||!policy.accepts(held))){int source=findInventory(task.item,-1);if(source<0){pause("inventory");return;}tx.enqueue(List.of(new Transactions.Click(source,task.hotbar,ContainerInput.SWAP)));return;}
        // Any excess over the portion is moved to another inventory slot, limited to what that
        // slot can hold.
        if(held.getCount()>task.portion){int destination=destination(held,target);if(destination<0){pause("space");return;}tx.move(target,destination,Math.min(held.getCount()-task.portion,capacity(destination,held)));return;}
        // The slot is topped up from another stack, which must match the held stack's components,
        // or the stacks would not merge.
        if(held.getCount()<task.portion){int source=findInventory(task.item,target);if(source<0){pause("inventory");return;}ItemStack sourceStack=mc.player.containerMenu.slots.get(source).getItem();if(!held.isEmpty()&&!ItemStack.isSameItemSameComponents(held,sourceStack)){pause("components");return;}tx.move(source,target,Math.min(task.portion-held.getCount(),sourceStack.getCount()));return;}
        // Sending takes two ticks. The first selects the slot and tells the server. The next sends
        // once the pacer allows, and text starting with "/" goes as a command without the slash.
        // The snapshots are taken just before sending so confirmation compares against them.
        if(task.text.isBlank()){pause("text");return;} if(selectionConfirmed&&mc.player.getInventory().getSelectedSlot()==task.hotbar){if(messagePacer.remainingMillis(app.storage.config.minimumMessageIntervalMs)>0){status="cooldown";return;}selectionConfirmed=false;sentPickupObserved=pickupObserved;sentCount=app.observer.count(task.item);sendRevision=app.observer.playerRevision;sentAt=app.ticks;awaitingSale=true;status="confirmation";app.diagnostics.preparing(task.text);if(task.text.startsWith("/"))mc.getConnection().sendCommand(task.text.substring(1));else mc.getConnection().sendChat(task.text);messagePacer.dispatched();messageAttempts++;}else{mc.player.getInventory().setSelectedSlot(task.hotbar);mc.getConnection().send(new ServerboundSetCarriedItemPacket(task.hotbar));selectionConfirmed=true;}
    }
    /**
     * Every matching pickup adds to `pickupObserved` so confirmation can allow for it. Only
     * accepted stacks become pending, capped at one billion.
     */
    public void pickedUp(ItemStack stack,int gain){ if(!running||task==null||!task.pickupMode||!Observer.id(stack).equals(task.item))return; pickupObserved+=gain; if(policy.accepts(stack)){pickupReceived+=gain;pickupPending=Math.min(1_000_000_000,pickupPending+gain);} }
    /**
     * Parses three integers separated by spaces, commas or semicolons, such as "100, 64, -20".
     * Values outside ±30,000,000 for x and z or ±2048 for y, and any parse error, give null.
     */
    static BlockPos farmPosition(String source) { try { var parts=source.trim().split("[ ,;]+"); if(parts.length!=3)return null; var x=Integer.parseInt(parts[0]); var y=Integer.parseInt(parts[1]); var z=Integer.parseInt(parts[2]); return Math.abs((long)x)<=30_000_000&&Math.abs((long)z)<=30_000_000&&y>=-2048&&y<=2048?new BlockPos(x,y,z):null; } catch(Exception ignored){ return null; } }
    /**
     * Motion 0 waits in place, 1 walks to the start, and 2 swaps between start and end on each
     * arrival. Arrival means within 0.55 blocks of the block's bottom centre, and walking in
     * another dimension or to an unloaded chunk pauses.
     */
    private void farmWait() { status="pickup_wait"; if(task.farmMotion==0){nav.release();return;} if(!mc.level.dimension().identifier().toString().equals(task.farmDimension)){pause("farm_dimension");return;} var destination=farmPosition(task.farmMotion==2&&farmReturn?task.farmEnd:task.farmStart); if(destination==null){pause("farm_coordinates");return;} if(!mc.level.hasChunkAt(destination)){pause("path");return;} if(mc.player.position().distanceTo(Vec3.atBottomCenterOf(destination))<0.55){nav.stop();if(task.farmMotion==2)farmReturn=!farmReturn;return;} if(nav.target==null&&!nav.beginFeet(destination)){pause("path");return;} status="farm_walking"; if(nav.tick()&&task.farmMotion==2)farmReturn=!farmReturn;else if(!nav.failure.isEmpty())pause("path"); }
    /**
     * Searches only the player's main inventory (container slots 0 to 35) in the open menu and
     * returns a menu slot index, or -1. Slots the policy rejects are skipped.
     */
    private int findInventory(String item,int exclude){AbstractContainerMenu menu=mc.player.containerMenu;for(int i=0;i<menu.slots.size();i++){var slot=menu.slots.get(i);if(i!=exclude&&slot.container==mc.player.getInventory()&&slot.getContainerSlot()<36&&policy.usable(slot)&&policy.accepts(slot.getItem())&&policy.available(item)>0&&Observer.id(slot.getItem()).equals(item))return i;}return -1;}
    /**
     * Free room is the lower of the item's and the slot's stack limit, minus what the slot already
     * holds.
     */
    private int capacity(int slot,ItemStack stack){ItemStack inside=mc.player.containerMenu.slots.get(slot).getItem();return Math.min(stack.getMaxStackSize(),mc.player.containerMenu.slots.get(slot).getMaxStackSize(stack))-inside.getCount();}
    /**
     * The first pass prefers merging into a matching stack and the second falls back to an empty
     * slot, so partial stacks fill before new slots are used.
     */
    private int destination(ItemStack stack,int exclude){AbstractContainerMenu menu=mc.player.containerMenu;for(int pass=0;pass<2;pass++)for(int i=0;i<menu.slots.size();i++){var slot=menu.slots.get(i);if(i==exclude||slot.container!=mc.player.getInventory()||slot.getContainerSlot()>=36||!policy.usable(slot))continue;ItemStack inside=slot.getItem();if(pass==0&&!inside.isEmpty()&&ItemStack.isSameItemSameComponents(stack,inside)||pass==1&&inside.isEmpty())if(capacity(i,stack)>0)return i;}return -1;}
    /**
     * A patrol walks its route in order and returns true even when waiting or finished, so selling
     * waits instead of ending. When the route is used up, the patrol round completes and
     * `exhausted` is cleared. Otherwise, containers in this dimension are filtered by mode:
     * verification takes only checked ones, scouting takes unobserved ones, and normal runs take
     * ones holding a wanted item. They are tried nearest first. Unloaded ones become unreachable,
     * and vanished ones leave storage.
     */
    private boolean findSource(){ if(patrol!=null){ if(!patrol.ready())return true; for(var key:patrol.route){ if(exhausted.contains(key))continue; var entry=app.storage.entries.get(key); if(entry==null){exhausted.add(key);continue;} if(!mc.level.hasChunkAt(key.pos())){entry.unreachable=true;exhausted.add(key);continue;} if(!Observer.container(mc,key.pos())){app.storage.remove(key);exhausted.add(key);continue;} if(nav.begin(key.pos())){target=entry;sourceLogged=false;opening=false;openTicks=0;status="walking";return true;} entry.unreachable=true;exhausted.add(key); } patrol.completed(); exhausted.clear(); return true; } if(task.source==Model.Source.INVENTORY)return false; String dimension=mc.level.dimension().identifier().toString(); for(var entry:app.storage.entries.values().stream().filter(e->e.key.dimension().equals(dimension)&&!exhausted.contains(e.key)&&(task.source!=Model.Source.MARKED||e.marked)&&(verifySources?checked.contains(e.key)&&!finalVerified.contains(e.key):scouting?task.source==Model.Source.MARKED&&!checked.contains(e.key)||e.observed==0:task.source==Model.Source.MARKED||e.observed==0||e.items.keySet().stream().anyMatch(wanted::contains))).sorted(Comparator.comparingDouble(e->mc.player.distanceToSqr(Vec3.atCenterOf(e.key.pos())))).toList()){ if(!mc.level.hasChunkAt(entry.key.pos())){entry.unreachable=true;exhausted.add(entry.key);continue;} if(!Observer.container(mc,entry.key.pos())){app.storage.remove(entry.key);continue;} if(nav.begin(entry.key.pos())){target=entry;sourceLogged=false;opening=false;openTicks=0;status=verifySources?"checking_sources":"walking";return true;} entry.unreachable=true;exhausted.add(entry.key);} return false;}
    private void containerTick(){
        BlockPos position=target.key.pos();
        // Until a chest or shulker menu shows, it walks to the container, then uses it, then waits
        // up to 80 ticks for the menu.
        if(!(mc.player.containerMenu instanceof ChestMenu)&&!(mc.player.containerMenu instanceof ShulkerBoxMenu)){
            // A target that fails to open is marked unreachable. For a deposit target this pauses,
            // since there is no other output.
            if(opening){if(++openTicks>80){target.unreachable=true;exhausted.add(target.key);target=null;opening=false;if(depositing)pause("output");depositing=false;}return;}
            if(nav.reached(position)){nav.stop();nav.look(Vec3.atCenterOf(position));app.observer.target(position);mc.gameMode.useItemOn(mc.player,InteractionHand.MAIN_HAND,new BlockHitResult(Vec3.atCenterOf(position),Direction.UP,position,false));opening=true;openTicks=0;status="refilling";}
            else {nav.tick();if(!nav.failure.isEmpty()){target.unreachable=true;exhausted.add(target.key);target=null;if(depositing)pause("output");depositing=false;}}
            return;
        }
        opening=false;
        // Slots are read only after the observer has recorded this exact container and menu id as
        // opened, so contents are attributed to the right entry.
        if(app.observer.opened==null||!app.observer.opened.equals(target.key)||app.observer.openedMenu!=mc.player.containerMenu.containerId){if(++openTicks>100)pause("container");return;}
        if(!sourceLogged){sourceLogged=true;app.diagnostics.trace("source_open position="+target.key.pos().toShortString()+" dimension="+target.key.dimension()+" eligible="+policy.sourceAvailable(task.item)+" finalCheck="+verifySources);}
        checked.add(target.key);
        AbstractContainerMenu menu=mc.player.containerMenu;
        if(depositing){depositTick();return;}
        // For scouting, opening alone updates the recorded contents, so it closes at once.
        if(scouting){scouting=false;mc.player.closeContainer();target=null;nav.stop();return;}
        // Takes at most one stack per tick and returns, so the next tick rescans after the move is
        // acknowledged.
        for(int i=0;i<menu.slots.size();i++){
            var slot=menu.slots.get(i);
            if(slot.container==mc.player.getInventory()||!wanted.contains(Observer.id(slot.getItem()))||!policy.accepts(slot.getItem())||policy.sourceAvailable(Observer.id(slot.getItem()))<=0)continue;
            int destination=destination(slot.getItem(),-1);
            if(destination<0){app.diagnostics.trace("source_inventory_full position="+target.key.pos().toShortString()+" eligible="+policy.sourceAvailable(task.item));mc.player.closeContainer();target=null;nav.stop();if(task.collecting||task.crafting||policy.available(task.item)<task.portion)pause("space");return;}
            // Limited by the policy's allowance for the item, the stack size and the room at the
            // destination.
            int count=(int)Math.min(policy.sourceAvailable(Observer.id(slot.getItem())),Math.min(slot.getItem().getCount(),capacity(destination,slot.getItem())));
            // Collecting takes no more than the remaining shortfall of that item.
            if(task.collecting)count=(int)Math.min(count,missing(Observer.id(slot.getItem())));
            if(count>0&&tx.move(i,destination,count)){app.diagnostics.trace("source_take planned="+count+" position="+target.key.pos().toShortString()+" before="+policy.sourceAvailable(Observer.id(slot.getItem())));return;}
        }
        // When selling, a remaining allowance with nothing movable pauses instead of treating the
        // container as empty.
        if(!task.crafting&&!task.collecting&&policy.sourceAvailable(task.item)>0){pause("inventory");return;}
        if(verifySources)finalVerified.add(target.key);
        app.diagnostics.trace("source_done position="+target.key.pos().toShortString()+" eligible="+policy.sourceAvailable(task.item));exhausted.add(target.key);mc.player.closeContainer();target=null;nav.stop();
    }
    /**
     * Adds container counts to the player's stock, keeping `reserveSource` per item in each
     * container, and never lets a container add a negative amount. Only same-dimension containers
     * not yet exhausted count, and only marked ones for a marked source.
     */
    private Map<String,Long> totalStock(){Map<String,Long>total=new HashMap<>(policy.stock());if(task.source!=Model.Source.INVENTORY)for(var entry:app.storage.entries.values())if(entry.key.dimension().equals(mc.level.dimension().identifier().toString())&&!exhausted.contains(entry.key)&&(task.source!=Model.Source.MARKED||entry.marked))entry.items.forEach((item,count)->total.merge(item,Math.max(0,count-task.reserveSource),Long::sum));return total;}
    private void craftTick(){
        // Without maximum mode, crafting stops once the requested amount is made.
        if(!task.maximum&&processed>=task.amount){finishCraft();return;}
        if(crafting==null){
            // Results are deposited early when an output container is set and the inventory has no
            // room for another result.
            if(task.outputPosition!=null&&processed>deposited&&destination(ItemFlow.item(task.item),-1)<0){beginDeposit(false);return;}
            // A new step counts again the containers that a step before took only its own
            // ingredients from. Unreachable ones, and those holding no ingredient of the new plan,
            // stay left out.
            Set<Storage.Key>visited=new HashSet<>(exhausted);exhausted.removeIf(key->app.storage.entries.containsKey(key)&&!app.storage.entries.get(key).unreachable);
            // The plan asks for the amount still missing, at least 1, against all reachable stock.
            app.recipes.refresh(mc);var plan=new Model.Planner(app.recipes.all).plan(task.item,Math.max(1,task.amount-processed),task.maximum,totalStock(),task.materials);
            for(var key:visited)if(app.storage.entries.containsKey(key)&&app.storage.entries.get(key).items.keySet().stream().noneMatch(item->plan.steps().stream().anyMatch(step->step.cells().contains(item))))exhausted.add(key);
            // With no plan, it first scouts unobserved containers that may hold materials. After
            // that, maximum mode finishes, and a bounded task deposits what it made or pauses for
            // materials.
            if(plan.steps().isEmpty()){if(task.source!=Model.Source.INVENTORY){wanted=Set.of();scouting=true;if(findSource())return;scouting=false;}if(!task.maximum){if(task.outputPosition!=null&&processed>deposited)beginDeposit(false);else pause("materials");}else finishCraft();return;}
            crafting=plan.steps().getFirst();craftCell=0;resultTaken=false;
        }
        var recipe=crafting.recipe();
        // Confirms a craft when a newer revision shows the output count rose by the recipe count.
        // Only the final item counts toward `processed`; intermediate outputs do not. It pauses
        // after 100 ticks.
        if(resultTaken){ if(app.observer.playerRevision>craftRevision&&app.observer.count(recipe.output())>=beforeCraft+recipe.count()){if(recipe.output().equals(task.item))processed+=recipe.count();crafting=null;}else if(app.ticks-sentAt>100)pause("craft_result");return;}
        // Counts how many cells need each ingredient. Materials are fetched only before the first
        // cell is filled, so a half-filled grid is not left for a container trip.
        Map<String,Long>needed=new HashMap<>(); for(var ingredient:crafting.cells())if(!ingredient.isEmpty())needed.merge(ingredient,1L,Long::sum); boolean missing=needed.entrySet().stream().anyMatch(e->policy.available(e.getKey())<e.getValue()); if(missing&&craftCell==0){ if(mc.player.containerMenu!=mc.player.inventoryMenu){mc.player.closeContainer();return;} wanted=needed.keySet(); if(!findSource()){crafting=null;pause("materials");} return; }
        // Recipes larger than 2x2 need a crafting table; walk to the nearest one and open it.
        if((recipe.width()>2||recipe.height()>2)&&!(mc.player.containerMenu instanceof CraftingMenu)){ if(mc.player.containerMenu!=mc.player.inventoryMenu){mc.player.closeContainer();return;} if(workbench==null){var near=mc.player.blockPosition();double score=Double.MAX_VALUE;for(var candidate:BlockPos.betweenClosed(near.offset(-12,-4,-12),near.offset(12,4,12)))if(mc.level.hasChunkAt(candidate)&&mc.level.getBlockState(candidate).is(Blocks.CRAFTING_TABLE)){double value=candidate.distSqr(near);if(value<score){score=value;workbench=candidate.immutable();}}if(workbench==null){pause("workbench");return;}}if(!workbench.equals(nav.target)&&!nav.begin(workbench)){pause("path");return;} if(nav.reached(workbench)){nav.stop();mc.gameMode.useItemOn(mc.player,InteractionHand.MAIN_HAND,new BlockHitResult(Vec3.atCenterOf(workbench),Direction.UP,workbench,false));opening=true;openTicks=0;}else{nav.tick();if(!nav.failure.isEmpty())pause("path");}return; }
        // Every grid and result access below needs a crafting menu; any other open menu pauses.
        if(!(mc.player.containerMenu instanceof AbstractCraftingMenu crafter)){pause("container");return;}
        // Leftovers in the grid are moved out one stack per tick before filling, so they cannot
        // change the recipe.
        List<Slot>grid=crafter.getInputGridSlots(); if(craftCell==0&&grid.stream().anyMatch(s->!s.getItem().isEmpty())){for(var slot:grid)if(!slot.getItem().isEmpty()){int destination=destination(slot.getItem(),-1);if(destination<0){pause("space");return;}tx.move(slot.index,destination,Math.min(slot.getItem().getCount(),capacity(destination,slot.getItem())));return;}}
        // Plan cells are laid out at the recipe's width and mapped onto the grid's width. Example:
        // recipe width 2, grid width 3, cell 3 is column 1, row 1, giving grid cell 1 + 1*3 = 4.
        // One item is placed per tick.
        while(craftCell<crafting.cells().size()&&crafting.cells().get(craftCell).isEmpty())craftCell++; if(craftCell<crafting.cells().size()){ String ingredient=crafting.cells().get(craftCell); int planCell=craftCell%recipe.width()+craftCell/recipe.width()*crafter.getGridWidth(); int target=grid.get(planCell).index; int source=findInventory(ingredient,-1); if(source<0){pause("materials");return;} if(tx.move(source,target,1))craftCell++;else pause("inventory"); return; }
        // A missing or different result means the grid does not form the planned recipe, so it
        // pauses instead of taking it.
        ItemStack result=crafter.getResultSlot().getItem(); if(!Observer.id(result).equals(recipe.output())||result.getCount()!=recipe.count()){pause("recipe");return;}
        // The whole result must fit into one slot, so the fallback searches for a slot with full
        // room. The before-count and revision are saved first so the result check above can
        // confirm the move.
        int destination=destination(result,-1); if(destination<0||capacity(destination,result)<result.getCount()){destination=-1;for(int i=0;i<mc.player.containerMenu.slots.size();i++){var slot=mc.player.containerMenu.slots.get(i);if(slot.container==mc.player.getInventory()&&policy.usable(slot)&&(slot.getItem().isEmpty()||ItemStack.isSameItemSameComponents(slot.getItem(),result))&&capacity(i,result)>=result.getCount()){destination=i;break;}}} if(destination<0){pause("space");return;} beforeCraft=app.observer.count(recipe.output());craftRevision=app.observer.playerRevision;sentAt=app.ticks;resultTaken=true;tx.move(crafter.getResultSlot().index,destination,result.getCount());status="crafting";
    }
    /**
     * Deposits outstanding output first, then empties the grid. `finish` runs only once both are
     * done, which may take several ticks.
     */
    private void finishCraft(){ if(task.outputPosition!=null&&processed>deposited){beginDeposit(true);return;}if(!drainGrid())return; if(mc.player.containerMenu!=mc.player.inventoryMenu)mc.player.closeContainer(); finish(); }
    /**
     * The output container must be in the current dimension, loaded, still a container and
     * reachable. An unstored position gets a fresh entry so `containerTick` can open it.
     */
    private void beginDeposit(boolean finish){ if(!drainGrid())return; if(mc.player.containerMenu!=mc.player.inventoryMenu)mc.player.closeContainer(); if(!task.outputDimension.equals(mc.level.dimension().identifier().toString())){pause("output");return;} BlockPos position=BlockPos.of(task.outputPosition); if(!mc.level.hasChunkAt(position)||!Observer.container(mc,position)||!nav.begin(position)){pause("output");return;} var key=app.storage.key(mc,position); target=app.storage.entries.getOrDefault(key,new Storage.Entry(key)); depositing=true;finishAfterDeposit=finish;opening=false;depositPending=0; }
    private void depositTick(){
        // The previous deposit is confirmed only once the count fell by its amount. Example:
        // before 40, pending 16, so it needs 24 or fewer.
        if(depositPending>0){ if(app.observer.count(task.item)>depositBefore-depositPending){pause("inventory");return;} deposited+=depositPending;depositPending=0;}
        // Depositing ends when every processed unit is stored; then the run finishes if the
        // deposit was started by `finishCraft`.
        if(deposited>=processed){mc.player.closeContainer();target=null;depositing=false;nav.stop();if(finishAfterDeposit)finish();return;}
        int source=findInventory(task.item,-1); if(source<0){pause("inventory");return;} ItemStack held=mc.player.containerMenu.slots.get(source).getItem(); AbstractContainerMenu menu=mc.player.containerMenu;
        // Merges into matching container stacks first and then fills empty container slots, never
        // moving more than the undeposited amount.
        for(int pass=0;pass<2;pass++)for(int i=0;i<menu.slots.size();i++){var slot=menu.slots.get(i);ItemStack inside=slot.getItem();if(slot.container==mc.player.getInventory()||!slot.mayPlace(held)||!(pass==0&&!inside.isEmpty()&&ItemStack.isSameItemSameComponents(held,inside)||pass==1&&inside.isEmpty())||capacity(i,held)<=0)continue;int count=(int)Math.min(processed-deposited,Math.min(held.getCount(),capacity(i,held)));depositBefore=app.observer.count(task.item);if(tx.move(source,i,count))depositPending=count;return;}
        // No container slot accepts the item, so the output is treated as full.
        pause("output");
    }
    /**
     * Moves one grid stack per call and returns false until the grid is empty. It returns true at
     * once when no crafting menu is open.
     */
    private boolean drainGrid(){ if(mc.player.containerMenu instanceof AbstractCraftingMenu crafter){for(Slot slot:crafter.getInputGridSlots())if(!slot.getItem().isEmpty()){int destination=destination(slot.getItem(),-1);if(destination<0){pause("space");return false;}tx.move(slot.index,destination,Math.min(slot.getItem().getCount(),capacity(destination,slot.getItem())));return false;}}return true;}
    /**
     * Repeated needs for the same item add up; inventory beyond the total gives zero, not a
     * negative shortfall.
     */
    private long missing(String item){return Math.max(0,task.needs.stream().filter(need->need.item().equals(item)).mapToLong(Model.Need::amount).sum()-policy.inventory(item));}
    /**
     * Finishes once every need is met. Otherwise it fetches from containers, and if none are left
     * and `craftMissing` is set, it takes the first craftable missing item. A craft stage is
     * queued for the shortfall, followed by a copy of this task, and the current stage finishes so
     * crafting runs next and collecting resumes after it.
     */
    private void collectTick(){if(mc.player.containerMenu!=mc.player.inventoryMenu){mc.player.closeContainer();return;}var needed=new LinkedHashSet<String>();for(var need:task.needs)if(missing(need.item())>0)needed.add(need.item());if(needed.isEmpty()){finish();return;}wanted=needed;if(findSource())return;if(task.craftMissing){app.recipes.refresh(mc);for(var item:needed)if(app.recipes.outputs().contains(item)){var craft=task.copy();craft.collecting=false;craft.crafting=true;craft.transport=false;craft.item=item;craft.amount=(int)Math.min(Integer.MAX_VALUE,missing(item));craft.maximum=false;craft.waitBefore=false;craft.outputPosition=null;craft.outputDimension="";var resume=task.copy();resume.waitBefore=false;pendingTasks.addFirst(resume);pendingTasks.addFirst(craft);stageTotal+=2;finish();return;}}pause("materials");}
}
