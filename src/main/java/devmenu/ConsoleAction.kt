/*
 * A developer-menu action that takes all its behaviour from LogAction except its name.
 */
package devmenu

/**
 * 控制台动作：打开原生日志
 */
class ConsoleAction : DevMenuAction by LogAction() {

    override fun name(): String = "控制台"
}
