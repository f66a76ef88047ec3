/**
 * The texts the game shows. The settings record holds three slot names plus emptyLabel in 100
 * bytes, so emptyLabel stays within the 5 characters of a slot name.
 */
final class Strings {
	static final String autoLabel = "Auto";
	static final String oneLabel = "One";
	static final String groupLabel = "Group";
	static final String balancedLabel = "Skill and luck";
	static final String mostlySkillLabel = "Mostly skill";
	static final String mostlyLuckLabel = "Mostly luck";
	static final String skillLabel = "Skill";
	static final String veryEasyLabel = "Very easy";
	static final String mediumLabel = "Medium";
	static final String hardLabel = "Hard";
	static final String veryHardLabel = "Very hard";
	static final String congratsText = "You won!";
	static final String gameOverText = "Game over";
	static final String pauseText = "Paused";
	static final String pleaseWaitText = "Please wait...";
	static final String pressAnyKeyMsg = "Press any key";
	static final String emptyLabel = "Empty";
	static final String nameLabel = "Name";
	static final String saveLabel = "Save";
	static final String saveSuccessMsg = "Game saved";
	static final String saveErrorMsg = "The game could not be saved";
	static final String loadErrorMsg = "The game could not be loaded";
	static final String errorTitle = "Error";
}
