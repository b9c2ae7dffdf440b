@echo off
rem Deletes the desktop shortcuts (all users' and this user's) whose target starts with the folder given.
rem The agent runs it from its folder when it deletes a version: delShortcut.bat "<folder>"
powershell -NoProfile -Command "$shell = New-Object -ComObject WScript.Shell; Get-ChildItem -Path ([Environment]::GetFolderPath('CommonDesktopDirectory')), ([Environment]::GetFolderPath('Desktop')) -Filter *.lnk | Where-Object { $shell.CreateShortcut($_.FullName).TargetPath -like ('%~1' + '*') } | Remove-Item"
