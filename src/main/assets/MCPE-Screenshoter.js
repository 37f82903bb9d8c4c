// Panorama screenshots for Minecraft PE, a BlockLauncher (ModPE) script.
// Type /pano in the chat: the player looks along the six cube faces with a 90 degree field of
// view, a screenshot is taken of each, their middle squares are saved as
// <sdcard>/wepano/games/minecraft/<prefix>_<f|r|b|l|u|d>.png and the app is asked to import them.

var FACES = [["f", 0, 0], ["r", 90, 0], ["b", 180, 0], ["l", 270, 0], ["u", 0, -90], ["d", 0, 90]];
var SDCARD = android.os.Environment.getExternalStorageDirectory();
var SHOTS = new java.io.File(SDCARD, "blocklauncher/screenshots");
var OUT = new java.io.File(SDCARD, "wepano/games/minecraft");
var WAIT = 10; // ticks between steps, time for the world to be drawn and the file written

var step = -1; // -1 idle, else even steps turn to face step/2 and odd steps shoot it
var wait = 0;
var prefix, yaw;

function procCmd(cmd) {
    if (cmd != "pano" || step >= 0)
        return;
    prefix = "mc" + new Date().getTime();
    yaw = Entity.getYaw(getPlayerEnt());
    ModPE.setFov(90);
    step = 0;
    wait = 0;
    clientMessage("正在拍摄全景，请不要移动……");
}

function modTick() {
    if (step < 0 || wait-- > 0)
        return;
    wait = WAIT;
    if (step < FACES.length * 2) {
        var face = FACES[Math.floor(step / 2)];
        if (step % 2 == 0)
            Entity.setRot(getPlayerEnt(), yaw + face[1], face[2]);
        else
            ModPE.takeScreenshot(prefix + "_" + face[0]);
        step++;
        return;
    }
    step = -1;
    ModPE.resetFov();
    Entity.setRot(getPlayerEnt(), yaw, 0);
    new java.lang.Thread(new java.lang.Runnable({ run: saveAndImport })).start();
}

// The newest screenshot whose name starts with the given name.
function findShot(name) {
    var files = SHOTS.listFiles();
    var found = null;
    for (var i = 0; files != null && i < files.length; i++) {
        if (files[i].getName().startsWith(name) && (found == null || files[i].lastModified() > found.lastModified()))
            found = files[i];
    }
    return found;
}

function saveAndImport() {
    try {
        OUT.mkdirs();
        for (var i = 0; i < FACES.length; i++) {
            var name = prefix + "_" + FACES[i][0];
            var shot = findShot(name);
            if (shot == null) {
                clientMessage("全景截图失败：找不到 " + name);
                return;
            }
            var full = android.graphics.BitmapFactory.decodeFile(shot.getPath());
            var side = Math.min(full.getWidth(), full.getHeight());
            var square = android.graphics.Bitmap.createBitmap(full,
                    Math.floor((full.getWidth() - side) / 2), Math.floor((full.getHeight() - side) / 2), side, side);
            var out = new java.io.FileOutputStream(new java.io.File(OUT, name + ".png"));
            square.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        var intent = new android.content.Intent("com.meldavex.wepano.panorama.loadcube");
        intent.putExtra("from", "minecraft");
        intent.putExtra("prefix", prefix);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        com.mojang.minecraftpe.MainActivity.currentMainActivity.get().startActivity(intent);
    } catch (e) {
        clientMessage("全景截图失败：" + e);
    }
}
